/*
 * Holds the chosen environment, the rows to display, and the password-gate flags with their
 * message.
 */
package developer.env

import com.meta.box.assist.data.model.DevEnvType
import com.meta.box.assist.data.model.DeveloperItem

data class DevEnvUiState(
    val devEnvType: DevEnvType,
    val list: List<DeveloperItem>,
    val pwd: Triple<Boolean, Boolean, String>
)
