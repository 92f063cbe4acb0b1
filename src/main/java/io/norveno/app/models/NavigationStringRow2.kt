package io.norveno.app.models

/**
 * Same as NavigationStringRow1, 3 and 4: the key becomes the first-level label.
 */
internal object NavigationStringRow2 : Function2<String,String,UserInfos.Row> {
    override fun invoke(key: String, value: String): UserInfos.Row = UserInfos.Row.Level.First.FString(key, value)
}
