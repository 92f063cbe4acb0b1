package io.norveno.app.models

import android.content.Context
import d.e.c.y.h_2
import io.norveno.app.utils.ActivityUtils

internal class CompanyAttributesLambda(private val company:h_2<*,*>,
                                       private val companyStates:h_2<*,*>,
                                       private val companies:ArrayList<*>,
                                       private val userInfos:UserInfos,
                                       private val root: h_2<*, *>,
                                       private val context: Context
): Function2<String, String, h_2<*,*>?> {
    override fun invoke(coName: String, coId: String): h_2<*,*>? {
        // The company label is added first so that its second-level attribute rows follow it.
        userInfos.add(UserInfos.Row.Level.First.Label(coName, coId))
        // This is null when the key is absent or holds another type; then no attribute rows are
        // added.
        val companyAttributes = company[UserInfos.Keys.COMPANY_ATTRIBUTES.key] as? h_2<*, *>
        // Attribute rows follow the key order of the attributes h_2. Rows that createFrom returns
        // as null are skipped.
        companyAttributes?.let { attributes:h_2<*,*> ->
            companyAttributes.keys.forEach { attributeKey:Any ->
                // The cast of each attribute comes from the matching entry in the company states, if any
                UserInfos.Row.Level.Second.createFrom(key = attributeKey,
                        value = companyAttributes[attributeKey],
                        cast = UserInfos.Cast.parseInt(userInfos.getMap(companyStates, attributeKey)?.let { ActivityUtils.optInt(it, UserInfos.Keys.COMPANY_ATTRIBUTE_CAST.key) }))?.addTo(userInfos)
            }
        }
        // Returns the attributes so the caller can reuse them, or null as above.
        return companyAttributes
    }
}
