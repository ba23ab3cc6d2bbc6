{"info": {"name": "Clip Saga"}, "episodes": {"1": [
  {"id": "701", "episode_num": 1, "title": "Pilot", "container_extension": "mp4"},
  {"id": "702", "episode_num": 2, "title": "Second", "container_extension": "mp4"}
]}}
