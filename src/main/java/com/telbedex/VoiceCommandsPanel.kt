/*
 * Lists each voice command with its phrases in a scrolling column. Every key that begins with the
 * set-round prefix is folded into a single summary line, so the numbered round commands do not
 * fill the panel.
 */
package com.telbedex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The voice commands and the phrases that run them; the 24 round numbers share one line. */
@Composable
fun VoiceCommandsPanel(aliases: Map<String, List<String>>, modifier: Modifier) {
    Column(modifier.padding(start = 12.dp).verticalScroll(rememberScrollState())) {
        Text("VOICE COMMANDS", color = Yellow, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Black)
        // Map iteration order decides the order of the lines, and distinct drops repeated phrases
        // so that a phrase listed twice for one command is shown once.
        aliases.filterKeys { !it.startsWith(VoiceAliases.SET_ROUND_PREFIX) }.forEach { (command, phrases) ->
            Text("$command: ${phrases.distinct().joinToString(", ")}", color = Color.White, fontSize = 12.sp, lineHeight = 16.sp)
        }
        // The phrases of round 1 stand in for the whole family. If that key is missing, no round
        // line is drawn, even when other round keys exist.
        aliases["${VoiceAliases.SET_ROUND_PREFIX}1"]?.let {
            Text("${VoiceAliases.SET_ROUND_PREFIX}N: ${it.joinToString(", ")} … 24", color = Color.White, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
