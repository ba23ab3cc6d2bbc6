{"info": {"name": "Space Saga"}, "episodes": {"1": [
  {"id": "301", "episode_num": 1, "title": "Launch", "container_extension": "mkv"},
  {"id": "302", "episode_num": 2, "title": "Orbit", "container_extension": "mkv"}
]}}
