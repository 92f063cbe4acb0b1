package io.norveno.app.models

/**
 * Builds the ISP row of the navigation infos: the key becomes the first-level label.
 */
internal object IspRowFactory : Function2<String,String,UserInfos.Row> {
    override fun invoke(key: String, value: String): UserInfos.Row = UserInfos.Row.Level.First.FString(key, value)
}
