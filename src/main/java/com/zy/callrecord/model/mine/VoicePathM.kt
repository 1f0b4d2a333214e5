/*
 * Carries one voice path record that Gson maps to and from JSON through the SerializedName keys.
 */
package com.zy.callrecord.model.mine

import com.google.gson.annotations.SerializedName

/**
 * Types are nullable because an explicit JSON null overrides the defaults given here.
 */
data class VoicePathM(
    @SerializedName("brand")
    var brand: String? = "",
    @SerializedName("deleted")
    var deleted: Boolean? = false,
    @SerializedName("entId")
    var entId: String? = "",
    @SerializedName("filePath")
    var filePath: String? = "",
    @SerializedName("fileRoot")
    var fileRoot: String? = "",
    @SerializedName("id")
    var id: String? = "",
    @SerializedName("machineType")
    var machineType: String? = "",
    @SerializedName("userId")
    var userId: String? = ""
)
