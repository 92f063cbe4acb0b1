package io.norveno.app.models

/**
 * Builds the IP address row of the navigation infos: the key becomes the first-level label.
 */
internal object IpAddressRowFactory : Function2<String,String,UserInfos.Row> {
    override fun invoke(key: String, value: String): UserInfos.Row = UserInfos.Row.Level.First.FString(key, value)
}
