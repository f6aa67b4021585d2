/*
 * Shows the images named in the "urlPaths" argument in a ViewPager2, with a "current/total"
 * indicator, starting at the page given by "current". With "autoSwipe" set, a handler message
 * (what 10086) moves to the next page after 5 seconds. Every page selection restarts that
 * countdown, wrapping goes from the last page back to the first, and onDestroyView drops any
 * pending message. Each page is an ImagePageFragment that loads its url with Glide on resume.
 * Every page shares the viewer's argument bundle, and in auto-swipe mode a tap opens ImageDetail
 * at that page.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import app.binding.MainLayoutBinding
import com.bumptech.glide.Glide
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.ImageDetail
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class ImageViewerFragment : androidx.fragment.app.Fragment() {
    
    // Moves to the next page; wrapping back to the first page happens without animation
    private fun advancePage() {
        val next = binding.viewPager.currentItem.inc()
        // offscreenPageLimit equals the page count N. With N = 3 and page 2 showing, next is 3, so
        // the pager jumps to 0 with smooth scrolling off.
        binding.viewPager.setCurrentItem(next % binding.viewPager.offscreenPageLimit, 0 != next % binding.viewPager.offscreenPageLimit)
    }
    
    class ImagePageFragment : androidx.fragment.app.Fragment() {
        fun setAutoSwipe(enable: Boolean) {
            autoSwipe = enable
        }
        
        fun setUrl(url: String?) {
            this.url = url
        }
        
        fun setIndex(index: Int) {
            this.index = index
        }
        
        private var autoSwipe: Boolean = false
        private var url: String? = null
        private var index: Int = 0
        
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A page recreated by the system loses values set through the setters, so they are
            // restored from the state saved in onSaveInstanceState.
            if (savedInstanceState != null) {
                autoSwipe = savedInstanceState.getBoolean("pageAutoSwipe", autoSwipe)
                url = savedInstanceState.getString("pageUrl")
                index = savedInstanceState.getInt("pageIndex", index)
            }
        }
        
        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putBoolean("pageAutoSwipe", autoSwipe)
            outState.putString("pageUrl", url)
            outState.putInt("pageIndex", index)
        }
        
        override fun onCreateView(inflater: LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
            return inflater.inflate(R.layout.imageviewer, container, false)
        }
        
        override fun onResume() {
            super.onResume()
            var builder: RequestOptions = RequestOptions()
            // With "skipCache" set, Glide skips both its memory and disk caches for this page.
            if (arguments?.getBoolean("skipCache", false) == true) {
                builder = builder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
            }
            // The inflated imageviewer layout must be an ImageView at its root, or this cast
            // fails.
            val image = requireView() as android.widget.ImageView
            // The placeholder is set before loading; a null url loads the placeholder drawable
            // itself.
            image.setImageResource(R.drawable.noimg)
            Glide.with(requireView()).load(url ?: R.drawable.noimg).apply(builder).placeholder(R.drawable.noimg).into(image)
        }
        
        override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            if (autoSwipe) {
                // Tapping the picture opens the detail screen at this page
                (view as android.widget.ImageView).setOnClickListener { _ ->
                    val args = arguments
                    if (args != null) {
                        val intent = Intent(context, ImageDetail::class.java)
                        // The intent gets the whole shared bundle, which already holds "urlPaths",
                        // plus this page's index as "current".
                        intent.putExtras(args)
                        intent.putExtra("urlPaths", args.getStringArray("urlPaths") ?: arrayOf())
                        intent.putExtra("current", index)
                        context?.startActivity(intent)
                    }
                }
            }
        }
    }
    
    override fun onDestroyView() {
        // Drops any pending advance so it cannot touch the pager after the view is gone.
        handler.removeMessages(10086)
        super.onDestroyView()
    }
    
    private lateinit var binding: MainLayoutBinding
    
    override fun onCreateView(inflater: LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        binding = MainLayoutBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        val urlPaths = arguments?.getStringArray("urlPaths") ?: arrayOf()
        // An empty or missing url list still yields one page, which shows the placeholder.
        val N = if (urlPaths.isEmpty()) 1 else urlPaths.size
        super.onViewCreated(view, savedInstanceState)
        val autoSwipe = arguments?.getBoolean("autoSwipe", false) == true
        // The flag is cleared in the shared bundle after reading, so a recreated viewer and the
        // bundle copied into ImageDetail both see autoSwipe as false.
        arguments?.putBoolean("autoSwipe", false)
        binding.viewPager.adapter = object : androidx.viewpager2.adapter.FragmentStateAdapter(childFragmentManager, lifecycle) {
            override fun createFragment(position: Int): androidx.fragment.app.Fragment {
                val fragment = ImageViewerFragment.ImagePageFragment()
                // Pages share this fragment's arguments, which carry "skipCache", "urlPaths" and
                // the rest.
                fragment.arguments = arguments
                fragment.setIndex(position)
                fragment.setUrl(urlPaths.getOrNull(position))
                fragment.setAutoSwipe(autoSwipe)
                return fragment
            }
            
            override fun getItemCount(): Int {
                return N
            }
        }
        // Keeping every page alive also makes this the modulus that advancePage wraps by.
        binding.viewPager.offscreenPageLimit = N
        binding.indication.text = "1/$N"
        binding.viewPager.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
            }
            
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
            }
            
            override fun onPageSelected(position: Int) {
                binding.indication.text = "${position + 1}/$N"
                if (autoSwipe) {
                    // Restart the 5 second countdown to the next page
                    val msg = Message.obtain(binding.viewPager.handler, Runnable {
                        advancePage()
                    })
                    msg.what = 10086
                    // Removing any queued message first keeps only one countdown pending.
                    handler.removeMessages(msg.what)
                    handler.sendMessageDelayed(msg, 5000)
                }
            }
        })
        
        if (autoSwipe) {
            val msg = Message.obtain(binding.viewPager.handler, Runnable {
                advancePage()
            })
            msg.what = 10086
            handler.sendMessageDelayed(msg, 5000)
        }
        // Jumping to a non-zero start page fires onPageSelected, which updates the indicator and
        // restarts the countdown.
        binding.viewPager.setCurrentItem(arguments?.getInt("current", 0) ?: 0)
    }
    
    /**
     * Bound to the looper of the thread that creates the fragment; the !! throws if that thread
     * has no looper.
     */
    private val handler = Handler(Looper.myLooper()!!)
}
