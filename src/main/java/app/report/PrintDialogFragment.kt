/*
 * Lets the user build or edit one print line and hands the resulting PrintItem to listener; the
 * line is either styled text (typed, or filled from a scanner) or a grayscale image taken from the
 * camera or the gallery. onViewCreated wires the click handlers and restores fields from the
 * "item" argument, and onClick handles scanning, style toggles, choosing an image source and
 * confirming. Image requests go through launchIntent, which queues a callback that the launcher
 * registered in onAttach pops in FIFO order. That callback calls onImageResult, which leads to a
 * grayscale rewrite of imageFile. The host must set listener before confirm is pressed, and
 * imageFile is shared by picking, preview and saving.
 */
package app.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import app.binding.CustomerPrintItemBinding
import app.order.compressImageRx
import app.util.DialogUtils
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import model.ScannerObserver
import printing.PrintItem
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The fragment is its own View.OnClickListener, so every clickable view wired in onViewCreated is
 * routed to the single onClick handler, which branches on view id.
 */
class PrintDialogFragment : BottomSheetDialogFragment(), View.OnClickListener {

    private lateinit var binding: CustomerPrintItemBinding
    /**
     * Assigned when an existing image item is restored, or just before a camera or gallery
     * request. onImageResult reads it only after launchIntent, which always follows an assignment,
     * while confirm checks isInitialized first.
     */
    private lateinit var imageFile: File
    /**
     * The host must assign this before confirm is pressed, since reading an unassigned lateinit
     * throws UninitializedPropertyAccessException.
     */
    lateinit var listener: ItemSaveListener
    /**
     * A single instance is reused across search clicks, and each click replaces its result
     * listener.
     */
    private val scannerDialog = ScanDialog()
    /**
     * Callbacks wait here until their activity results arrive, matched only by order: launchIntent
     * appends to the tail and the launcher callback removes from the head.
     */
    private val pendingResults = ConcurrentLinkedQueue<ActivityResultCallback<ActivityResult>>()
    private lateinit var startActivityLauncher: ActivityResultLauncher<Intent>


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = CustomerPrintItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.search.setOnClickListener(this)
        binding.doubleHeight.setOnClickListener(this)
        binding.bold.setOnClickListener(this)
        binding.center.setOnClickListener(this)
        binding.qrcode.setOnClickListener(this)
        binding.image.setOnClickListener(this)
        binding.confirm.setOnClickListener(this)

        // Toggles which input is visible, so that confirm, which branches on textRadio, matches
        // what the user sees.
        binding.radiosLayout.setOnCheckedChangeListener{ radioGroup, i ->
            if (i == R.id.imageRadio) {
                binding.textInputLayout.visibility = View.GONE
                binding.image.visibility = View.VISIBLE
            } else if(i == R.id.textRadio) {
                binding.textInputLayout.visibility = View.VISIBLE
                binding.image.visibility = View.GONE
            }
        }

        // Position 0 of this list means head in both populateFromItem and confirm.
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1,
            requireContext().resources.getStringArray(R.array.customer_position))
        binding.spinner.adapter = adapter

        populateFromItem()

        // Every value scanResults emits replaces the content text, cast to String?, for as long as
        // this fragment's lifecycle is active.
        ScannerObserver(requireContext(), lifecycle) .scanResults
            .observe(this, Observer<Any?> {
                binding.content.setText(it as String?)
            })
    }

    private fun populateFromItem() {

        // A null argument means a new line is being created, so only the spinner is set below.
        val item: PrintItem? = arguments?.getParcelable("item")

        // With no item, head counts as false, so position 1 is selected.
        binding.spinner.setSelection(if (item?.head == true) 0 else 1)

        if(item != null) {

            // An image item with an empty title falls through to the text branch and is shown as
            // empty text.
            if(item.isImage && item.title.length > 0) {
                binding.imageRadio.isChecked = true
                // The file is rebuilt from the stored title inside the same printImages directory
                // that new captures are written to.
                imageFile = File(context?.getExternalFilesDir("printImages"), item.title)
                Glide.with(binding.image).load(
                    imageFile
                ).into(binding.image)
            } else {

                binding.textRadio.isChecked = true

                binding.doubleHeight.isChecked = item.isHeighten
                binding.bold.isChecked = item.isBold
                binding.center.isChecked = item.isCenter
                binding.content.setText(item.title)
                // The listener is attached before isChecked is restored, so restoring a QR item
                // also disables the three style boxes.
                binding.qrcode.setOnCheckedChangeListener { compoundButton, check ->
                    binding.apply {
                        doubleHeight.isEnabled = !check
                        bold.isEnabled = !check
                        center.isEnabled = !check
                    }
                }
                binding.qrcode.isChecked = item.isQrCode
            }

        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The launcher is registered here, before the fragment starts, and each result consumes
        // exactly one queued callback. A result that arrives with an empty queue is dropped.
        startActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingResults.poll()?.onActivityResult(result)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.search -> {

                // Replaces any earlier listener: the trimmed scan text fills content and the
                // dialog closes itself.
                scannerDialog.setResultListener {
                    binding.content.setText(it.text.trim().toString())
                    scannerDialog.dismiss()
                    false
                }

                // Showing a fragment that is already added would throw, so repeated taps reuse the
                // visible dialog.
                if(!scannerDialog.isAdded) {
                    scannerDialog.show(childFragmentManager, "scanner")
                }
            }
            R.id.double_heigth, R.id.bold, R.id.center -> {
                // Any checked style box disables qrcode, for example bold alone is enough, and
                // clearing all three enables it again.
                val check = binding.doubleHeight.isChecked || binding.bold.isChecked || binding.center.isChecked
                binding.qrcode.isEnabled = !check
            }
            R.id.qrcode -> {
                // A checked qrcode disables all three style boxes, and unchecking it re-enables
                // them.
                val check = !(v as CheckBox).isChecked
                binding.doubleHeight.isEnabled = check
                binding.bold.isEnabled = check
                binding.center.isEnabled = check
            }
            R.id.confirm -> {


                    val textRadio = binding.textRadio.isChecked

                    if(textRadio) {

                        // Text that is empty after trimming is rejected with a toast, and the
                        // dialog stays open.
                        val title = binding.content.text.trim().toString()
                        if (title.length > 0) {
                            val head = binding.spinner.selectedItemPosition == 0
                            val bold = if (textRadio) binding.bold.isChecked else false
                            val height = if(textRadio) binding.doubleHeight.isChecked else false
                            val center = if(textRadio) binding.center.isChecked else false
                            val qrcode = if(textRadio) binding.qrcode.isChecked else false
                            // The last argument is !textRadio, which is false in this branch.
                            val item = PrintItem(title, 4, head, bold, height, center, qrcode, !textRadio)
                            listener.save(item)
                            dismiss()
                        } else DialogUtils.showToast(context, "请设置自定义内容")

                    } else {

                        // This passes for an image picked while this dialog is open, or for the
                        // existing image of an item being edited.
                        if (::imageFile.isInitialized && imageFile.exists()) {
                            // Only the file name is stored, and populateFromItem rebuilds the full
                            // path under printImages from it.
                            val title = imageFile.name
                            val head = binding.spinner.selectedItemPosition == 0
                            // Here textRadio is false, so bold, height, center and qrcode all come
                            // out false and the last argument is true.
                            val bold = if (textRadio) binding.bold.isChecked else false
                            val height = if(textRadio) binding.doubleHeight.isChecked else false
                            val center = if(textRadio) binding.center.isChecked else false
                            val qrcode = if(textRadio) binding.qrcode.isChecked else false

                            val item = PrintItem(title, 4, head, bold, height, center, qrcode, !textRadio)
                            listener.save(item)
                            dismiss()
                        } else DialogUtils.showToast(context, "请设置图片")

                    }


            }
            R.id.image -> {

                DialogUtils.showSingleChoiceDefault(context, "选择图片来源",
                    arrayOf<String>("拍照", "选择相册"), true) { dialog, which ->

                    when(which) {
                        0 -> {
                            // Each capture gets a new timestamp-named file, so an edited item's
                            // old image file is not overwritten.
                            imageFile = File(context?.getExternalFilesDir("printImages"), "${System.currentTimeMillis()}.jpg")
                            val takePicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            // The host activity must be a BaseActivity, otherwise this cast throws
                            // ClassCastException.
                            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, (activity as BaseActivity).getFileUri(imageFile))
                            takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            val intentChooser = Intent.createChooser(takePicture, "请选择")
                            // Request code 1 makes onImageResult treat imageFile as already
                            // written by the camera.
                            launchIntent(intentChooser, 1)
                        }
                        1 -> {
                            imageFile = File(context?.getExternalFilesDir("printImages"), "${System.currentTimeMillis()}.jpg")
                            val pickImage = Intent(Intent.ACTION_PICK).apply {
                                type = "image/*"
                                putExtra(MediaStore.EXTRA_OUTPUT, (activity as BaseActivity).getFileUri(imageFile))
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            val intentChooser = Intent.createChooser(pickImage, "请选择")
                            // Request code 2 makes onImageResult copy the returned content URI
                            // into imageFile.
                            launchIntent(intentChooser, 2)
                        }
                    }
                }
            }
        }
    }

    /**
     * Any result other than RESULT_OK is ignored, which leaves imageFile pointing at a file that
     * may not exist, so confirm then shows its missing-image toast.
     */
    fun onImageResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK) {

            when(requestCode) {
                1 -> {

                    // The preview runs only if the camera actually produced the file.
                    if(imageFile.exists()) {
                        showGrayscalePreview()
                    }

                }
                // The picked content is copied into imageFile.
                2 -> {
                    data?.data?.let {
                        try {
                            // If openInputStream returns null the copy is skipped, but the preview
                            // is still started afterwards.
                            context?.contentResolver?.openInputStream(it)?.use { input ->

                                FileOutputStream(imageFile).use { output ->
                                    input.copyTo(output)
                                    output.flush()
                                }
                            }

                            showGrayscalePreview()

                        } catch (e: Exception) {
                            e.printStackTrace(System.err)
                            DialogUtils.showToast(context, "打开图片失败！")
                        }
                    }
                }
            }

        }
    }

    fun launchIntent(intent: Intent, requestCode: Int) {
        // The callback is queued before launch, so it is already waiting when the result arrives.
        pendingResults.add { onImageResult(requestCode, it.resultCode, it.data) }
        startActivityLauncher.launch(intent)
    }

    private fun showGrayscalePreview() {
        // imageFile is both the source and the target. Each emitted bitmap is converted to
        // grayscale and written back by saveGrayscale inside map, and then shown in binding.image.
        imageFile.compressImageRx(imageFile, Point(800, 800))
            .map {
                saveGrayscale(it)
            }
            .observeOn(Dispatchers.IO)
            .subscribe(lifecycle, {
                binding.image.setImageBitmap(it)
            }, {
                it.printStackTrace()
            })
    }

    // Draws the bitmap without saturation and overwrites the image file with the result
    private fun saveGrayscale(original: Bitmap): Bitmap {

        // A new ARGB_8888 bitmap of the same size receives the filtered drawing, and the original
        // is left as it is.
        val grayscaleBitmap = Bitmap.createBitmap(original.width, original.height,
            Bitmap.Config.ARGB_8888)

        val canvas = Canvas(grayscaleBitmap)
        val paint = Paint()
        val colorMatrix = ColorMatrix()
        // A saturation of 0 sets red, green and blue to one shared weighted sum and keeps alpha,
        // so a pure colour becomes a single gray level.
        colorMatrix.setSaturation(0f)

        val filter = ColorMatrixColorFilter(colorMatrix)
        paint.colorFilter = filter
        canvas.drawBitmap(original, 0f, 0f, paint)

        // Overwrites imageFile at JPEG quality 100, so the saved file matches the preview that is
        // shown.
        FileOutputStream(imageFile).use {
            grayscaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
        }

        return grayscaleBitmap
    }

    /**
     * The host receives the confirmed PrintItem through save, which is called just before the
     * dialog dismisses itself.
     */
    interface ItemSaveListener {
         fun save(item: PrintItem)
    }
}
