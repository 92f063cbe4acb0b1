/*
 * Builds an ordered list of display rows describing one contact from a nested string-keyed map,
 * and keeps the contact's scalar fields and tags alongside it. The public constructor fills the
 * list in a fixed order: id and name, typed custom attributes under a section header, then
 * companies, then location, network and one block per session type. Row subclasses are the display
 * items, and Cast turns a raw value into a typed row. DefaultFields ties a map key to a label and
 * appends rows, and Keys finds nested maps and lists by walking up its parent chain. Parcelling
 * writes only the scalar fields and tags, so an unparcelled instance holds no rows.
 */
package io.norveno.app.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import app.chat.TimeAgo
import com.google.android.gms.maps.model.LatLng
import io.norveno.app.R
import io.norveno.app.utils.ActivityUtils
import java.text.DateFormat
import java.util.Date

/**
 * The object is itself the row list, next to the contact fields. Only the public constructor adds
 * rows; the private one, used by createFromParcel, leaves the list empty.
 */
internal class UserInfos: ArrayList<UserInfos.Row>, Parcelable {

	//region PARCELABLE
	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The write order must match the read order in createFromParcel exactly. Each nullable value
	 * gets an int flag first (1 present, 0 absent), so the reader knows whether a value follows.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		this.userId?.let {
			parcel.writeInt(1)
			parcel.writeLong(it)
		} ?: parcel.writeInt(0)
		// Booleans travel as ints, 1 for true and 0 for false, and are read back as "not zero".
		parcel.writeInt(if (isUser) 1 else 0)
		parcel.writeString(this.name)
		parcel.writeString(this.email)
		this.latLng?.let {
			parcel.writeInt(1)
			it.writeToParcel(parcel, 0)
		} ?: parcel.writeInt(0)
		parcel.writeInt(if (this.bounce) 1 else 0)
		parcel.writeInt(if (this.unsubscribe) 1 else 0)
		parcel.writeInt(if (this.blocked) 1 else 0)
		// Tags are written last with their own format, so UserInfosTags.CREATOR reads the rest of
		// this object's data.
		this.tags.writeToParcel(parcel, 0)
	}

	companion object CREATOR : Parcelable.Creator<UserInfos> {
		override fun createFromParcel(parcel: Parcel): UserInfos {
			// Kotlin evaluates named arguments in the order they are written. That order keeps
			// each read in step with writeToParcel, so reordering these arguments would shift the
			// stream.
			return UserInfos(
					userId = if(parcel.readInt() == 0) null else parcel.readLong(),
					isUser = parcel.readInt() != 0,
					name = parcel.readString(),
					email = parcel.readString(),
					latLng = if(parcel.readInt() == 0) null else LatLng.CREATOR.createFromParcel(parcel),
					bounce = parcel.readInt() != 0,
					unsubscribe = parcel.readInt() != 0,
					blocked = parcel.readInt() != 0,
					tags = UserInfosTags.CREATOR.createFromParcel(parcel)
			)
		}

		override fun newArray(size: Int): Array<UserInfos?> {
			return arrayOfNulls(size)
		}
	}
	//endregion

	val userId: Long?
	val isUser: Boolean
	val name: String?
	val email: String?
	val latLng: LatLng?
	val bounce: Boolean
	val unsubscribe: Boolean
	/**
	 * This is the only mutable field; every other value is fixed at construction.
	 */
	var blocked: Boolean
	val tags: UserInfosTags

	/**
	 * super(0) starts an empty list with zero initial capacity; rows are appended afterwards.
	 */
	private constructor(userId: Long?, isUser: Boolean, name: String?, email: String?, latLng: LatLng?, bounce: Boolean, unsubscribe: Boolean, blocked: Boolean, tags: UserInfosTags): super(0) {
		this.userId = userId
		this.isUser = isUser
		this.name = name
		this.email = email
		this.latLng = latLng
		this.bounce = bounce
		this.unsubscribe = unsubscribe
		this.blocked = blocked
		this.tags = tags
	}

	/**
	 * The scalar fields are read from the top level of root. Note that blocked comes from the
	 * "spam" key (see DefaultFields.BLOCKED), and latLng is built by letBoth from the latitude and
	 * longitude lookups.
	 */
	constructor(context: Context, root: Map<String, Any?>): this(
			userId = ActivityUtils.getLong(root, DefaultFields.USER_ID.key),
			isUser = ActivityUtils.getBoolean(root, DefaultFields.IS_USER.key),
			name = ActivityUtils.getString(root, DefaultFields.NAME.key),
			email = ActivityUtils.getString(root, DefaultFields.EMAIL.key),
			latLng = ActivityUtils.letBoth(ActivityUtils.getDouble(root, DefaultFields.LATITUDE.key), ActivityUtils.getDouble(root, DefaultFields.LONGITUDE.key)) { latitude, longitude -> LatLng(latitude, longitude) },
			bounce = ActivityUtils.getBoolean(root, DefaultFields.BOUNCE.key),
			unsubscribe = ActivityUtils.getBoolean(root, DefaultFields.UNSUBSCRIBE.key),
			blocked = ActivityUtils.getBoolean(root, DefaultFields.BLOCKED.key),
			tags = UserInfosTags.from(root)
	) {

		// addValue adds nothing for a null value, so a missing user id or name simply produces no
		// row.
		DefaultFields.USER_ID.addValue(context = context, value = this.userId, userInfos = this, toRow = { label, userId -> Row.Level.First.FLong(label, userId) })
		DefaultFields.NAME.addValue(context = context, value = this.name, userInfos = this, toRow = { label, name -> Row.Level.First.FString(label, name) })
		this.addUserAttributes(root = root)
		// This check runs before companies and navigation rows exist, so it counts only id, name
		// and attribute rows. If all were absent, no "user attributes" header is inserted at index
		// 0.
		if(this.isNotEmpty()) {
			this.add(0, Row.Section(label = context.getString(R.string.ui_label_userattributes), iconDrawableRes = R.drawable.ic_loupe_dark_18dp))
		}

		// Companies come before navigation info. Each helper appends to the end and inserts its
		// own header, so changing this order moves whole sections.
		this.addCompaniesAttributes(context = context, root = root)
		this.addNavigationInfos(context = context, root = root)

	}

	/**
	 * Returns with no section when the companies list is missing or empty, or when company_states
	 * is missing, even if companies are present.
	 */
	private fun addCompaniesAttributes(context: Context, root: Map<String, Any?>) {
		val companies = Keys.COMPANIES.findListInRoot(root = root)?.takeIf { it.isNotEmpty() } ?: return
		val companyStates = Keys.COMPANY_STATES.findMapInRoot(root = root) ?: return

		this.add(Row.Section(label = context.getString(R.string.ui_label_companies), iconDrawableRes = R.drawable.ic_work_dark_18dp))

		// Entries that are not maps are skipped. The lambda hands companyName to a non-null String
		// parameter, and the Label row with that name heads the company's attribute rows.
		companies
				.asSequence()
				.mapNotNull { it as? Map<String, Any?> }
				.forEach { company ->
					ActivityUtils.letBoth(ActivityUtils.getString(company, "name"), ActivityUtils.getString(company, "company_id")) { companyName, _ ->
						Row.Level.First.Label(label = companyName).addTo(this)
						// Every key of the company map becomes a second-level row, including
						// "name" and "company_id" themselves. Example:
						// {"name":"Shop","size":"12.0"} with company_states {"size":{"cast":1}}
						// gives Label("Shop"), FString("name","Shop") and FLong("size",12). A key
						// with no state entry is treated as a string.
						for (k in company.keys) {
							val v = company[k]
							Row.Level.Second.createFrom(label = k, value = v, type = Cast.parseInt(companyStates.getMap(k)?.let { companyAttributeState ->
								ActivityUtils.getInt(companyAttributeState, Keys.COMPANY_ATTRIBUTE_CAST.key)
							}))?.addTo(this)
						}
					}
				}
	}

	/**
	 * The size is recorded before any additions, so the header can be inserted exactly where this
	 * section starts, and only if something was added.
	 */
	private fun addNavigationInfos(context: Context, root: Map<String, Any?>) {
		val currentSize = this.size

		DefaultFields.LOCATION.addValue(context = context, value = this.getLocation(root = root), userInfos = this, toRow = { label, location -> Row.Level.First.FString(label, location) })
		DefaultFields.TIMEZONE.readString(context = context, map = root, userInfos = this, toRow = { label, timezone -> Row.Level.First.FString(label, timezone) })
		DefaultFields.ISP.readString(context = context, map = root, userInfos = this, toRow = { label, isp -> Row.Level.First.FString(label, isp) })
		DefaultFields.IP_ADDRESS.readString(context = context, map = root, userInfos = this, toRow = { label, ipAddress -> Row.Level.First.FString(label, ipAddress) })

		// A session type with no last-seen date is left out entirely, even if its other fields
		// exist. The remaining types are ordered newest first: if iOS was seen after Android, the
		// iOS block comes first.
		SessionType.values()
				.asSequence()
				.mapNotNull { it.toMapWithLastSeen(root = root) }
				.sortedByDescending { (_, date) -> date }
				.forEach { (softwareType, lastSessionTime) ->
					softwareType.append(context, root, this, lastSessionTime)
				}

		// Inserting at currentSize puts the header before the first navigation row rather than at
		// the end.
		if(this.size != currentSize) {
			this.add(currentSize, Row.Section(label = context.getString(R.string.ui_label_navigationinfo), iconDrawableRes = R.drawable.ic_loupe_dark_18dp))
		}
	}

	/**
	 * Attributes sit at the root under "attributes", and their states sit under "base" → "states".
	 * If either map is missing, no attribute rows are added.
	 */
	private fun addUserAttributes(root: Map<String, Any?>) {
		val userStates = Keys.ATTRIBUTE_STATES.findMapInRoot(root) ?: return
		val userAttributes = Keys.ATTRIBUTES.findMapInRoot(root) ?: return

		userAttributes.keys.forEach { k: Any? ->
			val v = userAttributes[k]
			// The cast number comes from the attribute's own state map, and a missing or unknown
			// number falls back to string handling. createFrom returns null, and so adds nothing,
			// when for example a LONG value is not numeric or a string value is empty.
			Row.Level.First.createFrom(label = k, value = v, type = Cast.parseInt(userStates.getMap(k)?.let { r ->
				ActivityUtils.getInt(r, Keys.USER_ATTRIBUTE_CAST.key)
			}))?.addTo(this)
		}
	}

	/**
	 * Non-null parts are joined with single spaces. For example, city "Lyon", region null and
	 * country "France" give "Lyon France". A blank result becomes null, so addValue adds no
	 * location row.
	 */
	private fun getLocation(root: Map<String, Any?>) : String? {
		return listOf(
				ActivityUtils.getString(root, DefaultFields.CITY.key),
				ActivityUtils.getString(root, DefaultFields.REGION.key),
				ActivityUtils.getString(root, DefaultFields.COUNTRY.key))
				.filterNotNull()
				.joinToString(" ")
				.takeIf { it.isNotBlank() }
	}

	/**
	 * Gives null when the key is absent or its value is not a map.
	 */
	internal fun Map<*, *>.getMap(key: Any?) : Map<*, *>? {
		return this[key] as? Map<*, *>
	}

	/**
	 * These overrides only delegate to ArrayList and add no behaviour.
	 */
	override fun contains(element: Row): Boolean = super.contains(element)
	override val size: Int get() = super.size
	override fun indexOf(element: Row): Int = super.indexOf(element)
	override fun lastIndexOf(element: Row): Int = super.lastIndexOf(element)
	override fun removeAt(index: Int): Row = super.removeAt(index)
	override fun remove(element: Row): Boolean = super.remove(element)



	/**
	 * userTags comes from root "user_tags" and appTags from "base" → "tags". Each list is guarded
	 * by locking that list itself.
	 */
	internal class UserInfosTags(private val userTags: ArrayList<String>, private val appTags: ArrayList<String>) : Parcelable {

		// The tag is added to both lists if missing, under two separate locks taken one after the
		// other. The result reports only whether userTags changed: true the first time, false when
		// the tag was already assigned.
		fun addTag(tag: String): Boolean {
			synchronized(this.appTags) {
				if (!this.appTags.contains(tag)) {
					this.appTags.add(tag)
				}
			}
			return synchronized(this.userTags) {
				if (!this.userTags.contains(tag)) {
					this.userTags.add(tag)
					true
				} else false
			}
		}

		// getUserTagsSequence yields only elements of appTags, so the result equals appTags with
		// duplicates removed, in first-seen order.
		fun getAvailableTags(): Array<String> {
			return (this.appTags.asSequence() + this.getUserTagsSequence()).distinct().toList().toTypedArray()
		}

		// Yields the user's tags in appTags order. A user tag not present in appTags is not
		// yielded. The sequence is lazy and reads both lists without locking, at the moment it is
		// iterated.
		fun getUserTagsSequence() : Sequence<String> {
			return this.appTags.asSequence().filter {
				this.userTags.contains(it)
			}
		}

		// The tag is removed only from userTags. appTags keeps it, so it still appears in
		// getAvailableTags.
		fun removeTag(tag: String): Boolean = synchronized(this.userTags) { this.userTags.remove(tag) }

		override fun describeContents(): Int = 0

		// Each list is written as a count followed by its strings, user tags before app tags,
		// matching the reads in createFromParcel.
		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(this.userTags.size)
			this.userTags.forEach {
				parcel.writeString(it)
			}
			parcel.writeInt(this.appTags.size)
			this.appTags.forEach {
				parcel.writeString(it)
			}
		}

		companion object CREATOR : Parcelable.Creator<UserInfosTags> {
			override fun createFromParcel(parcel: Parcel): UserInfosTags {
				return UserInfosTags(
						userTags = parcel.readInt().let { count ->
							ArrayList<String>(count).apply {
								repeat(count) {
									this.add(parcel.readString())
								}
							}
						},
						appTags = parcel.readInt().let { count ->
							ArrayList<String>(count).apply {
								repeat(count) {
									this.add(parcel.readString())
								}
							}
						}
				)
			}

			override fun newArray(size: Int): Array<UserInfosTags?> {
				return arrayOfNulls(size)
			}

			/**
			 * Entries are converted with toString and null entries are dropped. A list that is
			 * missing, is not a list or throws becomes an empty list.
			 */
			fun from(root: Map<String, Any?>): UserInfosTags {
				return UserInfosTags(
						userTags = try {
							// Any?::toString never returns null, so a null list entry becomes the
							// text "null" instead of being dropped. Only a java.util.ArrayList is
							// accepted by findListInRoot.
							Keys.USER_TAGS.findListInRoot(root)?.asSequence()?.mapNotNull(Any?::toString)?.toCollection(ArrayList())
						} catch(@Suppress("SwallowedException") e: Exception) {
							null
						} ?: ArrayList(0),
						appTags = try {
							Keys.APP_TAGS.findListInRoot(root)?.asSequence()?.mapNotNull(Any?::toString)?.toCollection(ArrayList())
						} catch(@Suppress("SwallowedException") e: Exception) {
							null
						} ?: ArrayList(0)
				)
			}
		}

	}

	/**
	 * The private constructor means only the nested classes can extend Row. Section, Label and the
	 * three singleton rows report spanMatchWidth as true, while value rows keep false.
	 */
	internal abstract class Row private constructor(): Parcelable {
		abstract val label: String
		open val spanMatchWidth : Boolean get() = false

		/**
		 * A section header row, carrying a drawable resource id shown with its label.
		 */
		internal data class Section(override val label: String, val iconDrawableRes: Int) : Row() {
			override val spanMatchWidth: Boolean
				get() = true

			override fun describeContents(): Int = 0

			override fun writeToParcel(parcel: Parcel, flags: Int) {
				parcel.writeString(this.label)
				parcel.writeInt(this.iconDrawableRes)
			}

			companion object CREATOR : Parcelable.Creator<Section> {
				override fun createFromParcel(parcel: Parcel) = Section(parcel.readString(), parcel.readInt())
				override fun newArray(size: Int): Array<Section?> = arrayOfNulls(size)
			}
		}

		/**
		 * Value rows. First rows are top level; Second rows sit under a First.Label, as in the
		 * company and session blocks. addTo appends to the end of the list.
		 */
		internal sealed class Level<VALUE_TYPE> private constructor(): Row() {
			fun addTo(userInfos: UserInfos) {
				userInfos.add(this)
			}

			abstract val value: VALUE_TYPE

			sealed class First<VALUE_TYPE> private constructor(): Level<VALUE_TYPE>() {
				companion object {
					/**
					 * LONG and DATE give null when the value is not numeric. BOOLEAN always gives
					 * a row. STRING or an unknown cast gives null for a null or empty value.
					 * Example: cast null and value 42 give FString("42"). A null label becomes the
					 * text "null".
					 */
					fun createFrom(label: Any?, value: Any?, type: Cast?) : First<*>? {
						return when(type) {
							Cast.LONG -> Cast.castToLong(value)?.let {
								FLong(label.toString(), it)
							}
							Cast.DATE -> Cast.castToDate(value)?.let {
								FDate(label.toString(), it)
							}
							Cast.BOOLEAN -> FBoolean(label.toString(), Cast.castToBoolean(value))
							Cast.STRING,
							null -> Cast.castToString(value)?.let {
								FString(label.toString(), it)
							}
						}
					}
				}

				/**
				 * A full-width title row. Its value defaults to null and is parcelled as a
				 * nullable string.
				 */
				internal data class Label(override val label: String, override val value: String? = null) : First<String?>() {
					override val spanMatchWidth: Boolean
						get() = true

					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeString(this.value)
					}

					companion object CREATOR : Parcelable.Creator<Label> {
						override fun createFromParcel(parcel: Parcel) = Label(parcel.readString(), parcel.readString())
						override fun newArray(size: Int): Array<Label?> = arrayOfNulls(size)
					}
				}

				internal data class FString (override val label: String, override val value: String): First<String>() {
					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeString(this.value)
					}

					companion object CREATOR : Parcelable.Creator<FString> {
						override fun createFromParcel(parcel: Parcel) = FString(parcel.readString(), parcel.readString())
						override fun newArray(size: Int): Array<FString?> = arrayOfNulls(size)
					}
				}
				internal data class FLong(override val label: String, override val value: Long): First<Long>() {
					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeLong(this.value)
					}

					companion object CREATOR : Parcelable.Creator<FLong> {
						override fun createFromParcel(parcel: Parcel) = FLong(parcel.readString(), parcel.readLong())
						override fun newArray(size: Int): Array<FLong?> = arrayOfNulls(size)
					}
				}
				/**
				 * The date is formatted once, at construction, with the shared formatter. The
				 * parcel carries that text, not the time.
				 */
				internal data class FDate(override val label: String, override val value: String): First<String>() {
					override fun describeContents(): Int = 0

					constructor(label: String, date: Date) : this(label, Row.DATE_FORMATTER.format(date))

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeString(this.value)
					}

					companion object CREATOR : Parcelable.Creator<FDate> {
						override fun createFromParcel(parcel: Parcel) = FDate(parcel.readString(), parcel.readString())
						override fun newArray(size: Int): Array<FDate?> = arrayOfNulls(size)
					}
				}
				internal data class FBoolean(override val label: String, override val value: Boolean): First<Boolean>() {
					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeInt(if(this.value) 1 else 0)
					}

					companion object CREATOR : Parcelable.Creator<FBoolean> {
						override fun createFromParcel(parcel: Parcel) = FBoolean(parcel.readString(), parcel.readInt() != 0)
						override fun newArray(size: Int): Array<FBoolean?> = arrayOfNulls(size)
					}
				}
			}
			sealed class Second<VALUE_TYPE> private constructor(): Level<VALUE_TYPE>() {
				companion object {
					fun createFrom(label: Any?, value: Any?, type: Cast?) : Second<*>? {
						return when(type) {
							Cast.LONG -> Cast.castToLong(value)?.let {
								FLong(label.toString(), it)
							}
							Cast.DATE -> Cast.castToDate(value)?.let {
								FDate(label.toString(), it)
							}
							Cast.BOOLEAN -> FBoolean(label.toString(), Cast.castToBoolean(value))
							Cast.STRING,
							null -> Cast.castToString(value)?.let {
								FString(label.toString(), it)
							}
						}
					}
				}

				internal data class FString (override val label: String, override val value: String): Second<String>() {
					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeString(this.value)
					}

					companion object CREATOR : Parcelable.Creator<FString> {
						override fun createFromParcel(parcel: Parcel) = FString(parcel.readString(), parcel.readString())
						override fun newArray(size: Int): Array<FString?> = arrayOfNulls(size)
					}
				}
				internal data class FLong(override val label: String, override val value: Long): Second<Long>() {
					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeLong(this.value)
					}

					companion object CREATOR : Parcelable.Creator<FLong> {
						override fun createFromParcel(parcel: Parcel) = FLong(parcel.readString(), parcel.readLong())
						override fun newArray(size: Int): Array<FLong?> = arrayOfNulls(size)
					}
				}
				internal data class FBoolean(override val label: String, override val value: Boolean): Second<Boolean>() {
					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeInt(if(this.value) 1 else 0)
					}

					companion object CREATOR : Parcelable.Creator<FBoolean> {
						override fun createFromParcel(parcel: Parcel) = FBoolean(parcel.readString(), parcel.readInt() != 0)
						override fun newArray(size: Int): Array<FBoolean?> = arrayOfNulls(size)
					}
				}
				/**
				 * The value is in seconds since the epoch, since the Date constructor divides
				 * milliseconds by 1000.
				 */
				internal data class FTimeAgo(override val label: String, override val value: Long): Second<Long>() {
					/**
					 * Hands tv and the seconds value to TimeAgo with the extended style, then
					 * returns whatever text tv holds right after that call.
					 */
					fun register(tv: TextView): String {
						TimeAgo.schedule(tv, this.value, TimeAgo.TimeAgoStyle.EXTENDED)
						return tv.text.toString()
					}

					constructor(label: String, date: Date) : this(label = label, value = date.time / 1000)

					override fun describeContents(): Int = 0

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeLong(this.value)
					}

					companion object CREATOR : Parcelable.Creator<FTimeAgo> {
						override fun createFromParcel(parcel: Parcel) = FTimeAgo(parcel.readString(), parcel.readLong())
						override fun newArray(size: Int): Array<FTimeAgo?> = arrayOfNulls(size)
					}
				}
				internal data class FDate(override val label: String, override val value: String): Second<String>() {
					override fun describeContents(): Int = 0

					constructor(label: String, date: Date) : this(label, Row.DATE_FORMATTER.format(date))

					override fun writeToParcel(parcel: Parcel, flags: Int) {
						parcel.writeString(this.label)
						parcel.writeString(this.value)
					}

					companion object CREATOR : Parcelable.Creator<FDate> {
						override fun createFromParcel(parcel: Parcel) = FDate(parcel.readString(), parcel.readString())
						override fun newArray(size: Int): Array<FDate?> = arrayOfNulls(size)
					}
				}
			}
		}

		/**
		 * A value-less singleton. It writes a 1 marker, and its creator returns the same instance
		 * for any non-zero marker, so identity checks still hold after unparcelling.
		 */
		internal object Header: Row() {
			override val label: String get() = ""
			override val spanMatchWidth: Boolean get() = true
			override fun describeContents(): Int = 0
			override fun writeToParcel(parcel: Parcel, flags: Int) {
				parcel.writeInt(1)
			}

			@JvmField
			val CREATOR: Parcelable.Creator<Header> = object : Parcelable.Creator<Header> {
				override fun createFromParcel(parcel: Parcel) = if(parcel.readInt() == 0) null else Header
				override fun newArray(size: Int): Array<Header?> = arrayOfNulls(size)
			}
		}
		internal object Tags: Row() {
			/**
			 * The label is fixed text, not a string resource.
			 */
			override val label: String get() = "Tags"
			override val spanMatchWidth: Boolean get() = true
			override fun describeContents(): Int = 0
			override fun writeToParcel(parcel: Parcel, flags: Int) {
				parcel.writeInt(1)
			}

			@JvmField
			val CREATOR: Parcelable.Creator<Tags> = object : Parcelable.Creator<Tags> {
				override fun createFromParcel(parcel: Parcel) = if(parcel.readInt() == 0) null else Tags
				override fun newArray(size: Int): Array<Tags?> = arrayOfNulls(size)
			}
		}
		internal object PaddingForMap: Row() {
			override val label: String get() = ""
			override val spanMatchWidth: Boolean get() = true
			override fun describeContents(): Int = 0
			override fun writeToParcel(parcel: Parcel, flags: Int) {
				parcel.writeInt(1)
			}

			@JvmField
			val CREATOR: Parcelable.Creator<PaddingForMap> = object : Parcelable.Creator<PaddingForMap> {
				override fun createFromParcel(parcel: Parcel) = if(parcel.readInt() == 0) null else PaddingForMap
				override fun newArray(size: Int): Array<PaddingForMap?> = arrayOfNulls(size)
			}
		}

		companion object {
			/**
			 * Created on first use and shared by every FDate row and Cast.toStringCasted. It uses
			 * short date and short time styles in the default locale.
			 */
			val DATE_FORMATTER: DateFormat by lazy {
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
			}
		}
	}

	/**
	 * intValue is the number stored under "cast" in the attribute and company state maps.
	 */
	internal enum class Cast(val intValue: Int) {
		STRING(0),
		LONG(1),
		DATE(2),
		BOOLEAN(3);

		companion object {
			fun parseInt(integer: Int?) : Cast? {
				// A null or unmatched number gives null. For example, 2 gives DATE and 7 gives
				// null; callers treat null like STRING.
				return Cast.values().find { integer != null && it.intValue == integer }
			}

			/**
			 * The match is exact and case-sensitive. "true", "1", "1.0" and 1 give true; "TRUE",
			 * "yes", "0" and null give false.
			 */
			fun castToBoolean(value: Any?): Boolean {
				return (value?.toString()
						?.takeIf { it == "true" || it.toDoubleOrNull() == 1.0 }) != null
			}

			fun castToDate(value: Any?): Date? {
				return try {
					// Converts seconds to milliseconds, so 60 becomes Date(60000). A non-numeric
					// value gives null.
					castToLong(value)?.let { Date(it * 1000) }
				} catch (@Suppress("SwallowedException") e: Exception) { null }
			}

			fun castToLong(value: Any?): Long? {
				// The value is parsed through Double and truncated toward zero: "12.9" gives 12
				// and "-1.5" gives -1. Values too large for a Long clamp to Long.MAX_VALUE, and
				// non-numeric text gives null.
				return value?.toString()?.toDoubleOrNull()?.toLong()
			}

			fun castToString(value: Any?): String? {
				// Only the empty string is rejected; whitespace-only text is kept.
				return value?.toString()?.takeIf { it.isNotEmpty() }
			}
		}

		/**
		 * A failed LONG or STRING conversion yields the text "null", while a failed DATE
		 * conversion yields an empty string.
		 */
		fun toStringCasted(value: Any?): String {
			return when(this) {
				LONG -> castToLong(value).toString()
				DATE -> castToDate(value)?.let { Row.DATE_FORMATTER.format(it) } ?: ""
				BOOLEAN -> castToBoolean(value).toString()
				STRING -> castToString(value).toString()
			}
		}
	}

	/**
	 * A label of 0 marks a field read only through key. Entries with an empty key are used only
	 * for their label, with the value supplied by the caller. capitalizeLabelFirst is false only
	 * for the two iOS entries.
	 */
	internal enum class DefaultFields(val key: String, private val label: Int, val capitalizeLabelFirst: Boolean = true) {
		IS_USER("is_user", 0),
		UNSUBSCRIBE("unsubscribe", 0),
		USER_ID("user_id", R.string.ui_label_user_id),
		NAME("name", R.string.ui_label_name),
		EMAIL("email", 0),
		BLOCKED("spam", 0),
		BOUNCE("bounce", 0),
		LATITUDE("latitude", 0),
		LONGITUDE("longitude", 0),
		IP_ADDRESS("ip_address", R.string.ui_label_ipaddress),
		ISP("isp", R.string.ui_label_isp),
		LOCATION("", R.string.ui_label_location),
		CITY("city", 0),
		REGION("region", 0),
		COUNTRY("country", 0),
		TIMEZONE("timezone", R.string.ui_label_timezone),
		ANDROID_SECTION_LABEL("", R.string.ui_label_android),
		ANDROID_LAST_SEEN_AT("android_last_seen_at", R.string.ui_label_online),
		ANDROID_SESSIONS("android_session", R.string.ui_label_sessions),
		ANDROID_APP_NAME("android_app_name", R.string.ui_label_appname),
		ANDROID_APP_VERSION("android_app_version", R.string.ui_label_appversion),
		ANDROID_DEVICE("android_device", R.string.ui_label_device),
		ANDROID_OS_VERSION("android_os_version", R.string.ui_label_androidosversion),
		IOS_SECTION_LABEL("", R.string.ui_label_ios, false),
		IOS_LAST_SEEN_AT("ios_last_seen_at", R.string.ui_label_online),
		IOS_SESSIONS("ios_session", R.string.ui_label_sessions),
		IOS_APP_NAME("ios_app_name", R.string.ui_label_appname),
		IOS_APP_VERSION("ios_app_version", R.string.ui_label_appversion),
		IOS_DEVICE("ios_device", R.string.ui_label_device),
		IOS_OS_VERSION("ios_os_version", R.string.ui_label_iosversion, false),
		DESKTOP_SECTION_LABEL("", R.string.ui_label_desktop),
		DESKTOP_LAST_SEEN_AT("last_page_viewed_at", R.string.ui_label_online),
		DESKTOP_SESSIONS("web_session", R.string.ui_label_websessions),
		DESKTOP_LAST_PAGE_VIEWED("last_page_viewed", R.string.ui_label_lastpagevisited),
		DESKTOP_BROWSER_NAME("browser_name", R.string.ui_label_browser),
		DESKTOP_BROWSER_VERSION("browser_version", R.string.ui_label_browserversion),
		DESKTOP_BROWSER_LANGUAGE("browser_language", R.string.ui_label_browserlanguage),
		DESKTOP_OS("os", R.string.ui_label_os),
		DESKTOP_OS_VERSION("os_version", R.string.ui_label_osversion);

		/**
		 * Looks the value up by this entry's key and, when one is found, delegates to the public
		 * addValue. It returns the found value or null.
		 */
		private fun <TYPE> addValue(context: Context, lookup: (String) -> TYPE?, userInfos: UserInfos, toRow: (String, TYPE) -> Row?) : TYPE? {
			return lookup(this.key)?.also { value ->
				addValue(context, value, userInfos, toRow)
			}
		}

		/**
		 * Capitalisation goes through ActivityUtils.capitalize unless the entry turns it off.
		 */
		private fun getLabel(context: Context): String {
			var label = context.getString(this.label)
			if(this.capitalizeLabelFirst) {
				label = ActivityUtils.capitalize(label)
			}
			return label
		}

		fun readDate(context: Context, date: Date?, userInfos: UserInfos, toRow: (String, Date) -> Row? = { name, value -> Row.Level.First.FDate(name, value) }) = this.addValue(context = context, value = date, userInfos = userInfos, toRow = toRow)

		fun readLong(context: Context, map: Map<String, Any?>, userInfos: UserInfos, toRow: (String, Long) -> Row? = { name, value -> Row.Level.First.FLong(name, value) }) = this.addValue(context = context, lookup = { fieldKey -> ActivityUtils.getLong(map, fieldKey) }, userInfos = userInfos, toRow = toRow)

		fun readString(context: Context, map: Map<String, Any?>, userInfos: UserInfos, toRow: (String, String) -> Row? = { name, value -> Row.Level.First.FString(name, value) }) = this.addValue(context = context, lookup = { fieldKey -> ActivityUtils.getString(map, fieldKey) }, userInfos = userInfos, toRow = toRow)

		/**
		 * Unit serves as a non-null value, so a row is always added. Section headers use this.
		 */
		fun addNoValue(context: Context, userInfos: UserInfos, toRow: (String) -> Row?) {
			this.addValue(context, Unit, userInfos, { name, _ -> toRow(name) })
		}

		/**
		 * Entries used only for their label return an empty string here.
		 */
		override fun toString(): String {
            return this.key
        }

		/**
		 * A row is added only when the value is non-null and toRow returns non-null. The value is
		 * returned either way, so callers can chain on the lookup.
		 */
		fun <TYPE> addValue(context: Context, value: TYPE?, userInfos: UserInfos, toRow: (String, TYPE) -> Row?) : TYPE? {
			if(value != null) {
				toRow(this.getLabel(context), value)?.let {
					userInfos.add(it)
				}
			}
			return value
		}
	}

	/**
	 * Groups one platform's fields: a heading, a last-seen date, a session count and further
	 * string fields.
	 */
	internal enum class SessionType(val section: DefaultFields, val lastSeenAt: DefaultFields, val sessions: DefaultFields, val otherStringFields : Array<DefaultFields>) {
		ANDROID(DefaultFields.ANDROID_SECTION_LABEL, DefaultFields.ANDROID_LAST_SEEN_AT, DefaultFields.ANDROID_SESSIONS,
				arrayOf(DefaultFields.ANDROID_APP_NAME, DefaultFields.ANDROID_APP_VERSION, DefaultFields.ANDROID_DEVICE, DefaultFields.ANDROID_OS_VERSION)),
		IOS(DefaultFields.IOS_SECTION_LABEL, DefaultFields.IOS_LAST_SEEN_AT, DefaultFields.IOS_SESSIONS,
				arrayOf(DefaultFields.IOS_APP_NAME, DefaultFields.IOS_APP_VERSION, DefaultFields.IOS_DEVICE, DefaultFields.IOS_OS_VERSION)),
		DESKTOP(DefaultFields.DESKTOP_SECTION_LABEL, DefaultFields.DESKTOP_LAST_SEEN_AT, DefaultFields.DESKTOP_SESSIONS,
				arrayOf(DefaultFields.DESKTOP_LAST_PAGE_VIEWED, DefaultFields.DESKTOP_BROWSER_NAME, DefaultFields.DESKTOP_BROWSER_VERSION, DefaultFields.DESKTOP_BROWSER_LANGUAGE, DefaultFields.DESKTOP_OS, DefaultFields.DESKTOP_OS_VERSION));

		/**
		 * Pairs this type with its last-seen date, or gives null when getDate finds none. A null
		 * here removes the whole block in addNavigationInfos.
		 */
		fun toMapWithLastSeen(root: Map<*, *>) : Pair<SessionType, Date>? {
			return ActivityUtils.getDate(root, this.lastSeenAt.key)?.let {
				this to it
			}
		}

		/**
		 * The rows go in this order: heading, online date, session count, then the other strings.
		 * The heading is always added, and any later field that is missing is skipped. lastSeenAt
		 * is passed in already parsed rather than read again.
		 */
		fun append(context: Context, map: Map<String, Any?>, userInfos: UserInfos, lastSeenAt: Date) {
			this.section.addNoValue(context = context, userInfos = userInfos, toRow = { label -> Row.Level.First.Label(label) })
			this.lastSeenAt.readDate(context = context, date = lastSeenAt, userInfos = userInfos, toRow = { label, date -> Row.Level.Second.FDate(label, date) })
			this.sessions.readLong(context = context, map = map, userInfos = userInfos, toRow = { label, sessions -> Row.Level.Second.FLong(label, sessions) })
			this.otherStringFields.forEach {
				it.readString(context = context, map = map, userInfos = userInfos, toRow = { label, value -> Row.Level.Second.FString(label, value) })
			}
		}
	}

	/**
	 * under names the parent key, so each entry's path is found by climbing this chain.
	 * USER_ATTRIBUTE_CAST and COMPANY_ATTRIBUTE_CAST are used only through key, against a
	 * per-attribute map the caller has already found.
	 */
	internal enum class Keys(val key: String, val under: Keys?) {
		ATTRIBUTES("attributes", null),
		BASE("base", null),
		COMPANIES("companies", null),
			ATTRIBUTE_STATES("states", BASE),
				USER_ATTRIBUTE("<attribute name>", ATTRIBUTE_STATES),
				USER_ATTRIBUTE_CAST("cast", USER_ATTRIBUTE),
			COMPANY_STATES("company_states", BASE),
				COMPANY_ATTRIBUTES("attributes", COMPANIES),
				COMPANY_ATTRIBUTE("<company attribute name>", COMPANY_STATES),
				COMPANY_ATTRIBUTE_CAST("cast", COMPANY_ATTRIBUTE),
		USER_TAGS("user_tags", null),
		APP_TAGS("tags", BASE);

		fun findListInRoot(root: Map<*, *>) : ArrayList<*>? {
			// If the parent map is missing, the lookup falls back to root itself. For example,
			// with no "base" map, APP_TAGS reads root["tags"]. Only java.util.ArrayList values
			// match; any other list type gives null.
			return ((this.under?.findMapInRoot(root) ?: root)[this.key] as? ArrayList<*>)
		}
		/**
		 * Resolves the same way, but for maps: a value under the key that is not a map gives null.
		 */
		fun findMapInRoot(root: Map<*, *>) : Map<*, *>? {
			return ((this.under?.findMapInRoot(root) ?: root)[this.key] as? Map<*, *>)
		}
	}
}
