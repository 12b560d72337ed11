/*
 * Fills an exposed dropdown menu box for choosing a model: the field shows the label of the option
 * matching the shared model id, and each menu item writes an id back and clears the shared
 * expanded flag.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obdeto.llm.ModelOption

/** The model field: a read-only exposed dropdown of the model options plus "Custom…". */
@OptIn(ExperimentalMaterial3Api::class)
private class ModelMenuField(
    private val modelOptions: List<ModelOption>,
    private val model: MutableState<String>,
    private val modelMenuExpanded: MutableState<Boolean>,
    private val isCustomModel: Boolean,
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(menuBoxScope: ExposedDropdownMenuBoxScope) {
        // An id that matches no option's id leaves current null, so the field falls back to
        // Custom…; if two options share an id, the first one wins.
        val current = modelOptions.find { it.id == model.value }
        // menuAnchor and ExposedDropdownMenu are members of the menu box scope, hence the with
        // block.
        with(menuBoxScope) {
            OutlinedTextField(
                value = current?.label ?: "Custom…",
                onValueChange = {},
                readOnly = true,
                label = { Text("Model") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(modelMenuExpanded.value) },
                modifier = Modifier.fillMaxWidth().menuAnchor(),
            )
            // Visibility follows the shared flag, and a tap outside clears it just as a selection
            // does.
            ExposedDropdownMenu(
                expanded = modelMenuExpanded.value,
                onDismissRequest = { modelMenuExpanded.value = false },
            ) {
                modelOptions.forEach { opt ->
                    DropdownMenuItem(
                        text = { Text(opt.label) },
                        onClick = {
                            model.value = opt.id
                            modelMenuExpanded.value = false
                        },
                    )
                }
                // Picking Custom… while isCustomModel is true keeps the current id; otherwise the
                // id is cleared, so the field shows Custom… on the next composition.
                DropdownMenuItem(
                    text = { Text("Custom…", fontWeight = FontWeight.Bold) },
                    onClick = {
                        if (!isCustomModel) model.value = "" // an id matching no option shows as custom
                        modelMenuExpanded.value = false
                    },
                )
            }
        }
    }
}
