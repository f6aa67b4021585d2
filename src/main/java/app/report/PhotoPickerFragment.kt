/*
 * Shows a four-column grid of photo slots, grouped under title rows, and lets the user fill empty
 * slots from the camera or gallery and view, crop or delete filled ones. Picks and edits are
 * started with the slot's adapter position packed into the request code, and handleActivityResult
 * unpacks it to update that slot, inserting extra slots for multi-select, before normalizeSlots
 * keeps an empty slot open in the group while it is under maxCount. Glide loads each thumb into a
 * BitmapImageTarget whose callback posts the position through handler to rebind it. Permissions
 * are requested once the view exists, through a launcher registered in onAttach, and denial offers
 * a re-request or the app settings screen.
 */
package app.report

import adapter.ListRecyclerAdapter
import app.binding.BillFragmentBinding
import app.util.BillUtils
import app.util.DialogUtils
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.ImageDetail
import java.io.File
import java.util.ArrayList
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * items is submitted to the adapter in onViewCreated and is also what the file getters scan;
 * maxCount caps the slots counted per group, and previewSize is handed to each BitmapImageTarget.
 */
class PhotoPickerFragment(
    private val items: List<ResourceBase>,
    val cameraEnabled: Boolean,
    val galleryEnabled: Boolean,
    private val maxCount: Int,
    private val deleteOnDestroy: Boolean,
    private val previewSize: Point
) : ActionFragment() {

    /**
     * Assigned in onCreateView, so it may only be read from onViewCreated onwards.
     */
    private lateinit var binding: BillFragmentBinding
    /**
     * Registered in onAttach; it must exist before onViewCreated launches it and before any
     * chooser click can need it.
     */
    private lateinit var launcher: ActivityResultLauncher<Array<String>>

    // For the fragment manager, which recreates a restored picker with no arguments; its host
    // builds the photos anew and replaces it.
    constructor() : this(ArrayList(), true, false, 0, false, Point(720, 1280))

    private val adapter = createAdapter()

    /**
     * index counts title rows only, not adapter positions. Example: items [T0, A, B, T1, C] with
     * index 1 finds T1 at position 3 and returns the existing files of the run after it, [C]. With
     * no titles, index is ignored and every existing file comes back; an index past the last title
     * throws from groups[index].
     */
    fun getFilesFrom(index: Int): List<File> {
        val groups = items.filterIsInstance<GroupTitle>()
        if (groups.isNotEmpty()) {
            val targetGroup = groups[index]
            // Identity, not equality, so the exact title instance is located even when two titles
            // compare equal.
            val groupIndex = items.indexOfFirst { it === targetGroup }
            return items.subList(groupIndex + 1, items.size)
                .takeWhile { it is ImageResource }
                .filterIsInstance<ImageResource>()
                .filter { it.file.exists() }
                .map { it.file }
        }
        return getExistingFiles()
    }

    /**
     * Image files in list order, skipping any not yet written to disk; used by the full-screen
     * viewer and by onDestroy.
     */
    fun getExistingFiles(): List<File> {
        return items.filterIsInstance<ImageResource>().filter { it.file.exists() }.map { it.file }
    }

    /**
     * Order matters: launchChooser gates the camera on entry 0 and the gallery on entry 1, so on
     * API 33 and later the gallery has no entry and is never gated.
     */
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(
            CAMERA
        )
    } else {
        arrayOf(
            CAMERA, READ_EXTERNAL_STORAGE
        )
    }

    /**
     * Needs a looper on the constructing thread or the !! throws. Each message's what carries an
     * adapter position, and rebinding it is deferred through the queue instead of running inside
     * the image load callback.
     */
    private val handler = Handler(Looper.myLooper()!!) {
        adapter.notifyItemChanged(it.what)
        return@Handler true
    }

    /**
     * Results other than RESULT_OK are ignored. XOR with 0x800 undoes the OR applied when
     * launching, so a request code of 0x805 gives position 5.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        val adapterIndex = requestCode xor 0x800
        // Stops quietly when the position now holds a title or lies outside the list.
        val holder = adapter.getItemAt(adapterIndex) as? ImageResource ?: return
        when {
            // A single gallery pick becomes the clicked slot's thumb.
            data?.data != null -> {
                val uri = data.data!!
                adapter.setItemAt(adapterIndex, holder.withThumb(uri))
            }
            // Multi-select: the first Uri fills the clicked slot, and each later Uri gets a new
            // slot inserted after it while remaining + index stays within maxCount.
            data?.clipData != null -> {
                val clipData = data.clipData!!
                val groupStart = adapter.getItems().take(adapterIndex)
                    .indexOfLast { it is GroupTitle }
                val nextGroup = adapter.getItems().drop(adapterIndex)
                    .indexOfFirst { it is GroupTitle }
                // Example: [T, img0, img1] with img1 clicked at 2 gives groupStart 0 and no later
                // title, so groupEnd = 3 - 0 = 3 and remaining = 2; with maxCount 4 and three
                // Uris, indexes 1 (2+1=3) and 2 (2+2=4) are both inserted.
                val groupEnd = if (nextGroup < 0) adapter.itemCount - groupStart else nextGroup + (adapterIndex - groupStart)
                val remaining = groupEnd - 1
                val limit = maxCount
                // Clip entries without a Uri are dropped, so the indexes below count only usable
                // Uris.
                val uris = buildList {
                    (0 until clipData.itemCount).forEach { index ->
                        clipData.getItemAt(index).uri?.let { add(it) }
                    }
                }
                uris.forEachIndexed { index, uri ->
                    if (index == 0) {
                        adapter.setItemAt(adapterIndex, holder.withThumb(uri))
                    } else if (remaining + index <= limit) {
                        // Each inserted slot gets a fresh temp file of its own for later camera or
                        // crop output.
                        adapter.addItemAt(adapterIndex + index, ImageResource(uri, TempFiles.getTempFile(requireContext())))
                    }
                }
            }
            // No returned data means the camera or editor wrote into the slot's own file through
            // EXTRA_OUTPUT, so that file becomes the thumb.
            holder.file.exists() -> adapter.setItemAt(adapterIndex, holder.withThumb(holder.file))
        }
        // Runs for every OK result, so a group that was just filled regains an empty slot.
        normalizeSlots(adapterIndex)
    }

    /**
     * Finds the group around position, adds one empty slot at its end when the group holds fewer
     * than maxCount items and none is empty, then refreshes. Example: [T, A, X, T2] at position 1
     * gives groupStart 0, groupIndex 1 and count 1, so with maxCount 4 and A filled an empty slot
     * is inserted at 2, before T2.
     */
    private fun normalizeSlots(position: Int) {
        val groupStart = adapter.getItems().take(position).indexOfLast { it is GroupTitle }
        val groupEnd = adapter.getItems().drop(position).indexOfFirst { it is GroupTitle }
        val groupIndex = if (groupEnd <= 0) adapter.itemCount - 1 else groupEnd + position - 1
        val currentCount = groupIndex - groupStart
        if (currentCount < maxCount && adapter.getItems().subList(groupStart + 1, groupIndex + 1)
                .none { it is ImageResource && BillUtils.emptyValue(it.value) }) {
            val newItem = ImageResource(TempFiles.getEmptyFile(), TempFiles.getTempFile(requireContext()))
            if (groupIndex == adapter.itemCount - 1) {
                adapter.addItem(newItem) // last item -> append
            } else {
                adapter.addItemAt(groupIndex + 1, newItem)
            }
        }
        // Refreshes everything from position on because an insertion shifts all later rows.
        adapter.notifyItemRangeChanged(position, adapter.itemCount - position)
    }

    // A copy with another thumb; the file, the editable flag and the size stay.
    private fun ImageResource.withThumb(thumb: Any) = ImageResource.`copy$default`(this, thumb, null, false, null, 14, null)

    private fun createAdapter(): ListRecyclerAdapter<ResourceBase> {
        return PhotoAdapter()
    }

    /**
     * Titles span all four columns and images take one cell; any other item type throws. It is
     * returned as a LinearLayoutManager so onViewCreated can read its orientation for the divider.
     */
    private fun createGridLayoutManager(): LinearLayoutManager {
        val grid = GridLayoutManager(requireContext(), 4)
        grid.spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItem(position)) {
                    is GroupTitle -> grid.spanCount
                    is ImageResource -> 1
                    else -> throw NullPointerException("$position is null")
                }
            }
        }
        return grid
    }

    /**
     * When a rationale may still be shown, all permissions are requested again; otherwise the
     * system will not ask, so the app's settings page is opened instead.
     */
    private fun requestCameraPermission(fragment: PhotoPickerFragment, dialog: DialogInterface, which: Int) {
        if (fragment.shouldShowRequestPermissionRationale(CAMERA)) {
            fragment.launcher.launch(fragment.permissions)
        } else {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", fragment.requireActivity().packageName, null)
            fragment.startActivity(intent)
        }
    }

    /**
     * actions[choice] must exist; with one source enabled, choice is 0. A missing permission entry
     * counts as allowed, and a denied one leaves the click without effect. The position is ORed
     * with 0x800 so handleActivityResult can recover it.
     */
    private fun launchChooser(actions: List<Intent>, choice: Int, requestCode: Int) {
        val intent = Intent.createChooser(actions[choice], "请选择")
        if (intent != null) {
            // a permission mapped to this choice must be granted before launching
            val permIndex = if (actions[choice].action == MediaStore.ACTION_IMAGE_CAPTURE) 0 else 1
            if (permissions.getOrNull(permIndex)?.let { hasPermissions(it) } != false) {
                startActivityForCode(intent, requestCode or 0x800)
            }
        }
    }

    /**
     * Registration happens before the fragment starts, as the activity result API requires. An
     * empty result shows nothing; any denied permission shows a confirm dialog whose accept action
     * goes to requestCameraPermission.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        launcher = registerForActivityResult(RequestMultiplePermissions()) { result ->
            if (result.isNotEmpty() && result.values.any { !it }) {
                DialogUtils.showConfirmDialogOptional(requireContext(), getString(R.string.permissWarning),
                    { dialog, which -> requestCameraPermission(this, dialog, which) }, null, false)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BillFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Only files that getExistingFiles finds are deleted, and only when deleteOnDestroy was
     * passed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (deleteOnDestroy) {
            getExistingFiles().forEach {
                it.delete()
            }
        }
    }

    /**
     * The layout manager is set before the divider because the divider reads its orientation;
     * permissions are requested only when at least one is missing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerView.layoutManager = createGridLayoutManager()
        binding.recyclerView.addItemDecoration(
            DividerItemDecoration(context, (binding.recyclerView.layoutManager as LinearLayoutManager).orientation)
        )
        binding.recyclerView.adapter = adapter
        adapter.submitList(items)
        if (!hasPermissions(*permissions)) launcher.launch(permissions)
    }

    /**
     * View type 1 is a title row; every other type is inflated as an image cell.
     */
    private inner class PhotoAdapter : ListRecyclerAdapter<ResourceBase>() {

        override fun getItemViewType(position: Int) = when (getItem(position)) {
            is ImageResource -> 0
            is GroupTitle -> 1
            else -> throw NullPointerException("$position is null")
        }

        override fun createItemViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
            1 -> TextViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false))
            else -> ImageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.reprot_img_item, parent, false)
            )
        }

        private inner class TextViewHolder(itemView: View) : ItemViewHolder<ResourceBase>(itemView) {
            override fun bind(adapter: ListRecyclerAdapter<*>, i: Int, value: ResourceBase) = with(rootView as TextView) {
                text = (value as GroupTitle).title
            }
        }

        private inner class ImageViewHolder(itemView: View) : ItemViewHolder<ResourceBase>(itemView) {
            /**
             * The cell height is a quarter of the screen width, matching the four grid columns.
             */
            override fun bind(listAdapter: ListRecyclerAdapter<*>, i: Int, value: ResourceBase) = with(value as ImageResource) {
                val pic = rootView.findViewById<ImageView>(R.id.pic)
                val delImage = rootView.findViewById<ImageView>(R.id.delImage)
                val crop = rootView.findViewById<ImageView>(R.id.crop)
                rootView.layoutParams = rootView.layoutParams.also {
                    it.height = resources.displayMetrics.widthPixels / 4
                }
                // Memory and disk caches are skipped because the camera and the crop editor
                // rewrite the same file path, and a cached bitmap would hide the new content.
                Glide.with(requireContext()).asBitmap().load(thumb)
                    .apply(
                        RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_add_white_36dp).error(R.drawable.ic_add_white_36dp)
                    )
                    .into(BitmapImageTarget(pic, file, previewSize) {
                        handler.obtainMessage(bindingAdapterPosition).sendToTarget()
                    })
                // Cleared first because recycled holders keep the previous item's listener.
                pic.setOnClickListener(null)
                // Deleting removes the slot and its files, then scans forward to the first title
                // or empty slot: none found appends an empty slot, a title found first gets one
                // inserted before it, and an existing empty slot leaves the list unchanged.
                // Example: [T, A, B, T2] deleting A gives [T, B, T2], the scan stops at T2
                // (position 2), and an empty slot goes in there.
                delImage.setOnClickListener {
                    val index = bindingAdapterPosition
                    removeItemAt(index)
                    file.delete()
                    (thumb as? File)?.delete()
                    var firstEmptyIndex = -1
                    val current = getItems()
                    for (i in index..current.lastIndex) {
                        val item = current[i]
                        if (item is GroupTitle || BillUtils.emptyValue(item.value)) {
                            firstEmptyIndex = i
                            break
                        }
                    }
                    if (firstEmptyIndex < 0) {
                        adapter.addItem(
                            ImageResource(
                            TempFiles.getEmptyFile(), TempFiles.getTempFile(requireContext())))
                    } else if (getItem(firstEmptyIndex) is GroupTitle) {
                        adapter.addItemAt(
                            firstEmptyIndex,
                            ImageResource(
                                TempFiles.getEmptyFile(), TempFiles.getTempFile(requireContext())
                            )
                        )
                    }
                }
                // The delete icon marks a filled slot: the thumb is non-empty and the file exists.
                // Crop also needs isEditAble.
                delImage.visibility = if (BillUtils.emptyValue(thumb) || !file.exists()) GONE else VISIBLE
                crop.visibility = if (!isEditAble || delImage.visibility == GONE) GONE else VISIBLE
                if (delImage.visibility == GONE) {
                    // An empty slot opens a picker. The camera writes straight into the slot's
                    // file, and the gallery allows several images, which arrive as clipData.
                    pic.setOnClickListener {
                        val index = bindingAdapterPosition
                        val actions = ArrayList<Intent>(2)
                        if (cameraEnabled) {
                            actions.add(Intent(MediaStore.ACTION_IMAGE_CAPTURE).also {
                                it.putExtra(MediaStore.EXTRA_OUTPUT, (requireActivity() as BaseActivity).getFileUri(file))
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            })
                        }
                        if (galleryEnabled) {
                            actions.add(Intent(Intent.ACTION_GET_CONTENT).also {
                                it.type = "image/*"
                                it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            })
                        }
                        // With both sources the dialog lists camera first, matching the order of
                        // actions; a negative which means nothing was chosen.
                        if (actions.size > 1) {
                            DialogUtils.showSingleChoiceDefault(
                                requireContext(), "选择图片来源", arrayOf("拍照", "相册"), true
                            ) { _, which ->
                                if (which >= 0) launchChooser(actions, which, index)
                            }
                        } else {
                            launchChooser(actions, 0, index)
                        }
                    }
                } else {
                    // A filled slot opens the viewer on all existing files, starting at this one.
                    pic.setOnClickListener {
                        val intent = Intent(context, ImageDetail::class.java)
                        val paths = getExistingFiles().map { it.absolutePath }
                        intent.putExtra("urlPaths", paths.toTypedArray())
                        intent.putExtra("current" , paths.indexOf(file.absolutePath))
                        intent.putExtra("skipCache", true)
                        startActivity(intent)
                    }
                    // The editor writes back into the same file; when it returns no data Uri,
                    // handleActivityResult takes the file-exists branch and reloads the slot.
                    crop.setOnClickListener {
                        val index = bindingAdapterPosition
                        val intent = Intent(Intent.ACTION_EDIT)
                        intent.setDataAndType((requireActivity() as BaseActivity).getFileUri(file), "image/*")
                        intent.putExtra("crop", true)
                        intent.putExtra("scale", true)
                        intent.putExtra("return-data", false)
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                        intent.putExtra("noFaceDetection", true)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, (requireActivity() as BaseActivity).getFileUri(file))
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        val chooser = Intent.createChooser(intent, "请选择")
                        if (chooser != null) {
                            startActivityForCode(chooser, index or 0x800)
                        }
                    }
                }
            }
        }
    }
}
