package input.jp.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.Prefs

@Composable
private fun ColumnScope.PhraseItem(index: Int, prefs: Prefs, phrase: String, dragIndex: MutableState<Int>, phrases: MutableState<List<String>>) {
    Row(Modifier.padding(horizontal=14.dp, vertical=4.dp), verticalAlignment=Alignment.CenterVertically) {
        // dragIndex is -1 when no drag is active.
        val isDragging = dragIndex.value == index
        Text("≡", color=if (isDragging) Blue else TextGray, fontSize=18.sp, modifier=Modifier.padding(end=12.dp)
            .pointerInput(Unit) {
                // Dragging the handle swaps the phrase with its neighbour for every 60dp moved; the order is saved when the drag ends
                var dragAccumulation = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragIndex.value = index; dragAccumulation = 0f },
                    onDragEnd = { prefs.savePhrases(phrases.value); dragIndex.value = -1 },
                    onDragCancel = { dragIndex.value = -1 },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume(); dragAccumulation += dragAmount
                        val threshold = 60.dp.toPx()
                        while (dragAccumulation > threshold && dragIndex.value < phrases.value.size - 1) {
                            // Swap on a copy and assign a new list so the state registers a
                            // change. dragIndex follows the moved phrase, and subtracting the
                            // threshold keeps the remainder: with a 60px threshold, a 150px drag
                            // makes two swaps and carries 30px.
                            val list=phrases.value.toMutableList(); val t=list[dragIndex.value]; list[dragIndex.value]=list[dragIndex.value+1]; list[dragIndex.value+1]=t
                            phrases.value=list; dragIndex.value++; dragAccumulation -= threshold 
                        }
                        while (dragAccumulation < -threshold && dragIndex.value > 0) {
                            // Mirrors the downward loop. It stops at index 0, and any excess
                            // movement stays in the accumulator.
                            val list=phrases.value.toMutableList(); val t=list[dragIndex.value]; list[dragIndex.value]=list[dragIndex.value-1]; list[dragIndex.value-1]=t
                            phrases.value=list; dragIndex.value--; dragAccumulation += threshold
                        }
                    }
                )
            })
        Text(phrase, fontSize=14.sp, color=TextDark, lineHeight=20.sp, modifier=Modifier.weight(1f).padding(vertical=12.dp))
        // Unlike reordering, removal is saved immediately.
        TextButton(onClick={ val l=phrases.value.toMutableList(); l.removeAt(index); phrases.value=l; prefs.savePhrases(phrases.value) }) { Text("✕", color=TextLight, fontSize=18.sp) }
    }
}
