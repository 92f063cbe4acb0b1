package io.norveno.app.models

import android.content.Context
import com.google.gson.internal.LinkedTreeMap
import io.norveno.app.utils.ActivityUtils

internal class CompanyAttributesLambda(private val company:LinkedTreeMap<*,*>,
                                       private val companyStates:LinkedTreeMap<*,*>,
                                       private val companies:ArrayList<*>,
                                       private val userInfos:UserInfos,
                                       private val root: LinkedTreeMap<*, *>,
                                       private val context: Context
): Function2<String, String, LinkedTreeMap<*,*>?> {
    override fun invoke(coName: String, coId: String): LinkedTreeMap<*,*>? {
        // The company label is added first so that its second-level attribute rows follow it.
        userInfos.add(UserInfos.Row.Level.First.Label(coName, coId))
        // This is null when the key is absent or holds another type; then no attribute rows are
        // added.
        val companyAttributes = company[UserInfos.Keys.COMPANY_ATTRIBUTES.key] as? LinkedTreeMap<*, *>
        // Attribute rows follow the key order of the attributes LinkedTreeMap. Rows that createFrom returns
        // as null are skipped.
        companyAttributes?.let { attributes:LinkedTreeMap<*,*> ->
            companyAttributes.keys.forEach { attributeKey:Any? ->
                // The cast of each attribute comes from the matching entry in the company states, if any
                UserInfos.Row.Level.Second.createFrom(label = attributeKey,
                        value = companyAttributes[attributeKey],
                        type = UserInfos.Cast.parseInt(with(userInfos) { companyStates.getMap(attributeKey) }?.let { ActivityUtils.optInt(it, UserInfos.Keys.COMPANY_ATTRIBUTE_CAST.key) }))?.addTo(userInfos)
            }
        }
        // Returns the attributes so the caller can reuse them, or null as above.
        return companyAttributes
    }
}
