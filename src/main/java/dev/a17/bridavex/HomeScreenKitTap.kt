package dev.a17.bridavex

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.bridavex.localization.L10n

// A long press toggles the field kit, stores the choice and confirms it with a toast.
suspend fun PointerInputScope.toggleFieldKitOnLongPress(prefs: SharedPreferences, ctx: Context, fieldKit: MutableState<Boolean>) = detectTapGestures(onLongPress = {
    fieldKit.value = !fieldKit.value
    prefs.edit().putBoolean("fieldKit", fieldKit.value).apply()
    Toast.makeText(ctx, L10n.tr(if (fieldKit.value) "Field kit shown" else "Field kit hidden"), Toast.LENGTH_SHORT).show()
})
