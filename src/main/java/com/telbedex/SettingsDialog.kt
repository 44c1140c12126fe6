/*
 * Keeps a draft of every setting in local state, seeded from settings once when the dialog enters
 * composition, and builds nothing until Save. Save copies the draft into settings and calls
 * saveSettings, then save with the chosen mode, then close, in that order. Duration and phrase
 * fall back to their old values when the draft is unusable, while language, the switches and the
 * mode are taken as they stand.
 */
package com.telbedex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Edits every setting. Save hands the edited copy to the view model and then the chosen mode to
 * save; aliases left untouched stay equal, so the store can carry a new phrase into them.
 */
@Composable
fun SettingsDialog(
    settings: TimerSettings,
    close: () -> Unit,
    saveSettings: (TimerSettings) -> Unit,
    save: (ActivationMode) -> Unit,
    onVoiceStop: () -> Unit,
    voiceListening: Boolean,
) {
    // Edited as text; on Save it is trimmed and parsed, so "45" gives 45 and "4x" keeps the old
    // duration.
    var duration by remember { mutableStateOf(settings.duration.toString()) }
    // A blank phrase keeps the old one on Save.
    var phrase by remember { mutableStateOf(settings.phrase) }
    var language by remember { mutableStateOf(settings.language) }
    var sound by remember { mutableStateOf(settings.sound) }
    var vibration by remember { mutableStateOf(settings.vibration) }
    var largeDigits by remember { mutableStateOf(settings.largeDigits) }
    var mode by remember { mutableStateOf(settings.activationMode) }
    // Holds raw text only for the alias fields the user has touched; a command absent here keeps
    // its stored list.
    val edited = remember { mutableStateMapOf<String, String>() }
    // Recomputed on every recomposition. An edited field is split on commas, trimmed and stripped
    // of blanks, so "plant, spike ,," gives [plant, spike]. An emptied field gives an empty list,
    // not the old phrases.
    val aliases = settings.aliases.mapValues { (command, phrases) ->
        edited[command]?.split(',')?.map(String::trim)?.filter(String::isNotBlank) ?: phrases
    }
    // Checked against the draft aliases, so the warning follows the typing; Save does not look at
    // it.
    val collisions = VoiceAliases.collisions(aliases)
    AlertDialog(
        onDismissRequest = close,
        containerColor = Panel,
        title = { Text("Settings", color = Color.White) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(duration, { duration = it }, label = { Text("Duration (30-60 s)") }, singleLine = true)
                OutlinedTextField(phrase, { phrase = it }, label = { Text("Phrase") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Language", color = Color.White)
                    // Only ru and en are offered; the chosen one shows in brackets.
                    listOf("ru", "en").forEach { Choice(it, language == it) { language = it } }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ActivationMode.entries.forEach { Choice(it.name, mode == it) { mode = it } }
                }
                Toggle("Sound", sound) { sound = it }
                Toggle("Vibration", vibration) { vibration = it }
                Toggle("Large digits", largeDigits) { largeDigits = it }
                // Stops listening at once, apart from Save, and appears only while voice capture
                // runs.
                if (voiceListening) TextButton(onClick = onVoiceStop) { Text("STOP LISTENING", color = Yellow) }
                Text("Voice aliases (comma separated)", color = Color.White)
                if (collisions.isNotEmpty()) Text("Shared by several commands: ${collisions.joinToString(", ")}", color = Red)
                // The fields follow the stored commands, so editing cannot add or remove a
                // command; a touched field shows its raw text with the user's own commas and
                // spaces.
                settings.aliases.forEach { (command, phrases) ->
                    OutlinedTextField(
                        edited[command] ?: phrases.joinToString(", "),
                        { edited[command] = it },
                        label = { Text(command) },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                saveSettings(
                    settings.copy(
                        duration = duration.trim().toIntOrNull() ?: settings.duration,
                        phrase = phrase.trim().ifBlank { settings.phrase },
                        language = language,
                        sound = sound,
                        vibration = vibration,
                        largeDigits = largeDigits,
                        activationMode = mode,
                        aliases = aliases,
                    )
                )
                save(mode)
                close()
            }, colors = ButtonDefaults.buttonColors(Yellow, contentColor = Dark)) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel", color = Color.White) } },
    )
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected choice shows as a bracketed yellow label; the others are light grey.
    TextButton(onClick = onClick) { Text(if (selected) "[$label]" else label, color = if (selected) Yellow else Color.LightGray) }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable, so a tap on the label flips the value too. The Switch gets no
    // handler of its own, which leaves the row as the one click target and the one toggle state.
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}
