/*
 * Builds one onboarding slide. newInstance stores a page's values in the fragment arguments, and
 * onCreateView reads them back to fill the title, description and image.
 */
package app.resources2.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import io.norveno.app.R

/**
 * One onboarding slide: image, title and description in the page's text colour (a colour
 * resource) over the pager's background.
 */
internal class OnboarderPageFragment : Fragment() {
    companion object {
        fun newInstance(page: OnboarderPage) = OnboarderPageFragment().apply {
            // The arguments, not fields, carry the page, so a fragment recreated by the system
            // still finds it.
            arguments = Bundle().apply {
                putString("title", page.title); putString("description", page.description); putString("imageUrl", page.imageUrl)
                putInt("textColor", page.textColor); putFloat("textSize", page.textSize)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val view = inflater.inflate(R.layout.fragment_onboarder_page, container, false)
        listOf(R.id.tv_onboarder_title to "title", R.id.tv_onboarder_description to "description").forEach { (id, key) ->
            view.findViewById<TextView>(id).apply {
                text = args.getString(key)
                // getInt yields 0 when the key is absent, and 0 is taken as no colour; any other
                // value is resolved as a colour resource id.
                args.getInt("textColor").takeIf { it != 0 }?.let { setTextColor(ContextCompat.getColor(context, it)) }
                // Applies only to the title and only when positive; the textSize setter reads the
                // float as sp.
                args.getFloat("textSize").takeIf { it > 0f && key == "title" }?.let { textSize = it }
            }
        }
        args.getString("imageUrl")?.takeIf { it.isNotEmpty() }?.let { Glide.with(this).load(it).into(view.findViewById<ImageView>(R.id.iv_onboarder_image)) }
        return view
    }
}
