/*
 * Shows a four-step survey dialog: a single usability choice, then multi-select favourite
 * features, then multi-select missing features with an optional free-text field, then a discount
 * email, and passes everything to onSubmit as MidTrialFeedbackAnswers. The step and the answers
 * live in remembered local state, while the caller owns submitting, submitted and submissionError
 * and must update them after onSubmit for the spinner, the thank-you view or the error line to
 * appear. One FocusRequester is attached to the first answer of whichever step is shown, and an
 * effect keyed on the step scrolls to the top and moves focus there. SurveyChoice and
 * SurveyActionButton draw their own focus highlight, so focus is visible when moving with keys or
 * a remote.
 */
package com.dorbeza.player.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorbeza.player.data.feedback.FeedbackSurveyContext
import com.dorbeza.player.data.feedback.MidTrialFeedbackAnswers

import kotlinx.coroutines.delay

/**
 * Each entry's text is the value stored in usability and submitted, so renaming an entry changes
 * the submitted data. Icons are chosen by position: the first two entries get their own icon, and
 * any later entry shares the third.
 */
internal val MID_TRIAL_USABILITY_OPTIONS = listOf(
    "Very easy & intuitive",
    "A bit complicated",
    "Too difficult to navigate",
)

/**
 * These exact strings are what end up in favoriteFeatures, so editing the wording also edits the
 * submitted values.
 */
internal val MID_TRIAL_FAVORITE_OPTIONS = listOf(
    "Fast channel zapping / playback",
    "Group Filtering | Choose only the countries you are interested in",
    "Favourites (long press) | Move channels up and down within Favourites",
    "TV Guide / EPG",
    "Catch-up / VOD",
    "Multi-screen / Picture-in-Picture",
)

/**
 * The literal "Other" is matched by text further down to reveal the free-text field, so renaming
 * this entry without updating that check would hide the field.
 */
internal val MID_TRIAL_MISSING_OPTIONS = listOf(
    "Cloud Recording (DVR)",
    "Catch-up TV on more channels",
    "More customized EPG views",
    "Better subtitle / audio track support",
    "Other",
)

/**
 * Renders the survey. While submitting is true, every button is disabled and outside taps or back
 * are ignored. Once submitted is true, the question steps and action buttons are replaced by a
 * thank-you view.
 */
@Composable
fun MidTrialFeedbackDialog(
    surveyContext: FeedbackSurveyContext,
    isReminder: Boolean,
    submitting: Boolean,
    submitted: Boolean,
    submissionError: String?,
    onSubmit: (MidTrialFeedbackAnswers) -> Unit,
    onRemindLater: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Ranges from 0 to 3. Step 3 is the email step, and the header shows it as "4 of 4".
    var step by remember { mutableStateOf(0) }
    // An empty string means nothing is picked yet, and Next on step 0 stays disabled until a
    // choice is made.
    var usability by remember { mutableStateOf("") }
    // Held as an immutable set and replaced through toggled on each click, so Compose sees a new
    // value and recomposes.
    var favoriteFeatures by remember { mutableStateOf(setOf<String>()) }
    var missingFeatures by remember { mutableStateOf(setOf<String>()) }
    // This text is kept, and later submitted trimmed, even if "Other" is unchecked after typing.
    var additionalFeedback by remember { mutableStateOf("") }
    var discountEmail by remember { mutableStateOf("") }
    val discountEmailValid = remember(discountEmail) {
        Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(discountEmail.trim())
    }
    // Only the first choice or field of the current step carries this requester. Because one step
    // is composed at a time, it is attached to a single node.
    val firstAnswerFocus = remember { FocusRequester() }
    val contentScrollState = rememberScrollState()

    // On every step change, scroll back to the top and focus the first answer.
    LaunchedEffect(step) {
        // The short pause lets the new step compose and attach the requester before focus is
        // requested. runCatching absorbs the exception requestFocus throws when nothing is
        // attached.
        delay(80)
        contentScrollState.scrollTo(0)
        runCatching { firstAnswerFocus.requestFocus() }
    }

    // Back presses and outside taps do nothing during or after submission, so closing the dialog
    // then depends on the caller.
    Dialog(
        onDismissRequest = {
            if (!submitting && !submitted) onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .widthIn(max = 820.dp)
                .heightIn(max = 650.dp),
            shape = RoundedCornerShape(22.dp),
            color = Color(0xFF101B2A),
            shadowElevation = 24.dp,
        ) {
            Column(modifier = Modifier.padding(horizontal = 30.dp, vertical = 24.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Help Us Improve DorbeZa",
                        color = Color.White,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Shows a one-based counter, for example step 2 reads "3 of 4", and "Complete"
                    // once submitted.
                    Text(
                        text = if (submitted) "Complete" else "${step + 1} of 4",
                        color = Color(0xFF56C7DE),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    text = when {
                        submitted -> "Thank you for helping us improve DorbeZa."
                        // Only the ACTIVATED context gets the 30-day wording. Every other context
                        // falls through to the trial wording.
                        surveyContext == FeedbackSurveyContext.ACTIVATED ->
                            "You've been using DorbeZa for 30 days. How has your experience been?"
                        else -> "You're halfway through your trial. How has your experience been?"
                    },
                    modifier = Modifier.padding(top = 5.dp),
                    color = Color(0xFFB5C2D3),
                    fontSize = 15.sp,
                )
                Spacer(modifier = Modifier.height(18.dp))

                // weight(1f) gives this scrolling area the height left over inside the 650dp cap,
                // which keeps the header and buttons in place while long steps scroll.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(contentScrollState),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // The confirmation reads discountEmail from local state, so it shows whatever
                    // address was submitted while this composition is alive.
                    if (submitted) {
                        SurveyQuestion("Feedback sent successfully")
                        Text(
                            "Your responses are now with the DorbeZa team.",
                            color = Color(0xFFB5C2D3),
                            fontSize = 16.sp,
                        )
                        Text(
                            "We'll send your purchase discount to ${discountEmail.trim()}.",
                            modifier = Modifier.padding(top = 12.dp),
                            color = Color(0xFF56C7DE),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    } else when (step) {
                        0 -> {
                            SurveyQuestion("How easy is DorbeZa to use?")
                            MID_TRIAL_USABILITY_OPTIONS.forEachIndexed { index, option ->
                                val icon = when (index) {
                                    // Icon picked by position, not by option text.
                                    0 -> "\uD83D\uDFE2"
                                    1 -> "\uD83D\uDFE1"
                                    else -> "\uD83D\uDD34"
                                }
                                SurveyChoice(
                                    text = "$icon  $option",
                                    selected = usability == option,
                                    onClick = { usability = option },
                                    role = Role.RadioButton,
                                    modifier = if (index == 0) Modifier.focusRequester(firstAnswerFocus) else Modifier,
                                )
                            }
                        }
                        1 -> {
                            SurveyQuestion("What have you enjoyed the most?")
                            Text("Choose any that apply", color = Color(0xFF8191A7), fontSize = 13.sp)
                            MID_TRIAL_FAVORITE_OPTIONS.forEachIndexed { index, option ->
                                SurveyChoice(
                                    text = option,
                                    selected = option in favoriteFeatures,
                                    onClick = { favoriteFeatures = favoriteFeatures.toggled(option) },
                                    role = Role.Checkbox,
                                    modifier = if (index == 0) Modifier.focusRequester(firstAnswerFocus) else Modifier,
                                )
                            }
                        }
                        2 -> {
                            SurveyQuestion("What features are you missing?")
                            Text("Choose any that apply", color = Color(0xFF8191A7), fontSize = 13.sp)
                            MID_TRIAL_MISSING_OPTIONS.forEachIndexed { index, option ->
                                SurveyChoice(
                                    text = option,
                                    selected = option in missingFeatures,
                                    onClick = { missingFeatures = missingFeatures.toggled(option) },
                                    role = Role.Checkbox,
                                    modifier = if (index == 0) Modifier.focusRequester(firstAnswerFocus) else Modifier,
                                )
                            }
                            // The field appears only while "Other" is selected, and input is
                            // truncated to 240 characters.
                            if ("Other" in missingFeatures) {
                                OutlinedTextField(
                                    value = additionalFeedback,
                                    onValueChange = { additionalFeedback = it.take(240) },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Please describe what you are missing") },
                                    placeholder = { Text("Tell us more") },
                                    singleLine = true,
                                    textStyle = LocalTextStyle.current.copy(color = Color.White),
                                )
                            }
                        }
                        else -> {
                            SurveyQuestion("Get a discount on your DorbeZa purchase")
                            Text(
                                "Enter your email and we'll send you a purchase discount.",
                                color = Color(0xFFB5C2D3),
                                fontSize = 15.sp,
                            )
                            // The error styling appears only once something is typed, so an empty
                            // field is not shown red even though Submit stays disabled.
                            val discountEmailError = discountEmail.isNotBlank() && !discountEmailValid
                            OutlinedTextField(
                                value = discountEmail,
                                onValueChange = { discountEmail = it.take(254) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(firstAnswerFocus),
                                label = { Text("Email address") },
                                placeholder = { Text("name@example.com") },
                                singleLine = true,
                                isError = discountEmailError,
                                supportingText = {
                                    Text(
                                        text = if (discountEmailError) "Enter a valid email address."
                                        else "Used only to send your DorbeZa purchase discount.",
                                        color = if (discountEmailError) Color(0xFFFF9E9E) else Color(0xFFB5C2D3),
                                    )
                                },
                                textStyle = LocalTextStyle.current.copy(color = Color.White),
                            )
                        }
                    }
                }

                // Shown on any step, under the content, whenever the caller provides a message.
                if (submissionError != null) {
                    Text(
                        submissionError,
                        modifier = Modifier.padding(top = 10.dp),
                        color = Color(0xFFFF9E9E),
                        fontSize = 13.sp,
                    )
                }

                if (!submitted) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Calls onDismiss directly. Unlike the dialog's own dismiss request, this
                        // is only blocked while submitting, through the disabled state.
                        SurveyActionButton("No thanks", !submitting, onDismiss)
                        // Hidden when the dialog is itself a reminder, so a reminder offers no
                        // further postponement.
                        if (!isReminder) SurveyActionButton("Remind me later", !submitting, onRemindLater)
                        if (step > 0) SurveyActionButton("Back", !submitting, { step -= 1 })
                        // Step 0 needs a usability answer and step 3 needs a valid email, while
                        // steps 1 and 2 can be passed with nothing selected. For example, on step
                        // 3 with "a@b" typed, the button stays disabled.
                        val nextEnabled = !submitting &&
                            (step != 0 || usability.isNotBlank()) &&
                            (step != 3 || discountEmailValid)
                        SurveyActionButton(
                            label = if (step == 3) "Submit feedback" else "Next",
                            enabled = nextEnabled,
                            onClick = {
                                if (step < 3) step += 1
                                else onSubmit(
                                    MidTrialFeedbackAnswers(
                                        usability = usability,
                                        favoriteFeatures = favoriteFeatures,
                                        missingFeatures = missingFeatures,
                                        additionalFeedback = additionalFeedback.trim(),
                                        discountEmail = discountEmail.trim(),
                                    ),
                                )
                            },
                            primary = true,
                            loading = submitting,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped button that tracks its own focus to draw a thick coloured border when focused, and a
 * thin transparent one otherwise.
 */
@Composable
private fun SurveyActionButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    primary: Boolean = false,
    loading: Boolean = false,
) {
    // Set from isFocused or hasFocus, so focus landing on the button or anything inside it counts.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(50)
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Color(0xFF00CBB4) else Color.Transparent,
            contentColor = if (primary) Color.White else Color(0xFFB5C2D3),
            disabledContainerColor = if (primary) Color(0xFF783817) else Color.Transparent,
            disabledContentColor = Color(0xFF68778B),
        ),
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Color(0xFF00F5D4) else Color.Transparent,
                shape = shape,
            ),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.White,
            )
        } else {
            Text(label)
        }
    }
}

/**
 * Heading text used for each step's question and for the confirmation title.
 */
@Composable
private fun SurveyQuestion(text: String) {
    Text(
        text = text,
        color = Color.White,
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/**
 * A full-width selectable row used for both radio-style and checkbox-style options. The role only
 * changes the semantics and click role, because the visuals are the same square indicator either
 * way.
 */
@Composable
private fun SurveyChoice(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    role: Role,
    modifier: Modifier = Modifier,
) {
    // Local focus flag that drives the scale, background and border below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .scale(if (focused) 1.015f else 1f)
            .background(
                color = when {
                    // Focus outranks selection, so a focused selected row takes the focus colours.
                    // The indicator box still shows that it is selected.
                    focused -> Color(0xFF203D50)
                    selected -> Color(0xFF183344)
                    else -> Color(0xFF162231)
                },
                shape = shape,
            )
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = when {
                    focused -> Color(0xFF00F5D4)
                    selected -> Color(0xFF56C7DE)
                    else -> Color(0xFF2A3A4D)
                },
                shape = shape,
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .semantics {
                // Exposes role and selection state to accessibility services, since the row is a
                // plain Row rather than a RadioButton or Checkbox.
                this.role = role
                this.selected = selected
            }
            .clickable(role = role, onClick = onClick)
            .focusable()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Square indicator that fills and shows a glyph only when selected. Its minimum width
        // keeps it at least 20dp square.
        Box(
            modifier = Modifier
                .widthIn(min = 20.dp)
                .height(20.dp)
                .background(
                    color = if (selected) Color(0xFF56C7DE) else Color.Transparent,
                    shape = RoundedCornerShape(6.dp),
                )
                .border(
                    width = 2.dp,
                    color = if (selected) Color(0xFF56C7DE) else Color(0xFF74849A),
                    shape = RoundedCornerShape(6.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Text(
                    "\u2713",
                    color = Color(0xFF07141E),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Capped at two lines with an ellipsis, so the longer pipe-separated options are cut off
        // instead of growing the row.
        Text(
            text = text,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = Color.White,
            fontSize = 15.sp,
        )
    }
}

/**
 * Returns a new set with value removed if present or added if absent. For example, {"A"} toggled
 * with "A" gives an empty set, and toggling "B" gives {"A","B"}.
 */
private fun Set<String>.toggled(value: String): Set<String> =
    if (value in this) this - value else this + value
