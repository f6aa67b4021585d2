/*
 * Shows a bottom sheet that turns a bill, passed in the arguments as a BundleBinder under "data",
 * into a shareable HTML document or JPEG image, then hands it to WeChat or the system share
 * chooser. Whenever the share-type radio changes or the sheet resumes, prepareShare picks a target
 * file and builds a preview: a WebView rendered from the printer's HTML preview, or a
 * server-rendered report image. The preview goes into the webView container and enables the share
 * button. Pressing the button runs createCaptureFlow to write the file and opens a
 * ShareSheetDialog to pick the destination.
 */
package app.report

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.bill.BillData
import app.network.ApiQueryParams
import app.network.PriceSourceFactory
import app.order.BundleBinder
import app.order.getThemeColor
import app.util.AppUtils
import app.util.DialogUtils
import app.util.JpegWriter
import app.util.PrefsHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.EnvProvider
import flow.FlowConsume
import flow.FlowWarp
import flow.SingleScheduler
import printing.BillPrinter
import printing.Printer
import printer.PrintTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import views.NumberText
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

class ShareConfirmSheet : BottomSheetDialogFragment ( ), EnvProvider {

	/**
	 * Width cap in pixels, used both for the size shown on the image radio button and for the
	 * width of captured screenshots.
	 */
	private val maxWidth = 720
	/**
	 * Target file in the external cache. prepareShare sets it on each share-type change, so it
	 * must run before loadImageInto or createCaptureFlow reads it.
	 */
	private lateinit var outFile : File
	private lateinit var api : IWXAPI
	/**
	 * Kept so onDestroyView can unregister the receiver that registerWeChat adds.
	 */
	private var wxReceiver : BroadcastReceiver? = null

	/**
	 * Draws the view into a JPEG file slice by slice, each slice at most [size].y pixels high.
	 */
	class ScreenshotFlow (private val webView : View, private val file : File, size : Point) :
		Flow<File> {
		/**
		 * Output is never wider than the view itself. Example: a view 1080x3000 with size
		 * (720,15000) gives width 720, scale about 0.667 and height 2000.
		 */
		private val width = Math.min( webView.width, size.x)
		private val scale = width.toFloat( ) / webView.width
		private val height = (webView.height * scale).toInt( )
		private val maxHeight = size.y
		private var startY = 0
		/**
		 * The first slice spans rows 0 until min(height, maxHeight) of the scaled image.
		 */
		private var endY = startY + Math.min( height, maxHeight )
		private lateinit var flowObserver : FlowCollector<File>

		/**
		 * Draws one horizontal band of the scaled view on the main thread and advances startY and
		 * endY to the next band. Once the last band is drawn, endY stops growing, which ends the
		 * loop in emitFile. Example: scaled height 20000 with maxHeight 15000 gives bands 0–15000
		 * and 15000–20000; then endY stays at 20000.
		 */
		private suspend fun renderSlice ( ) : Bitmap = withContext ( Dispatchers.Main ) {
			val bitmap = Bitmap.createBitmap( width, endY - startY, Bitmap.Config.RGB_565 )
			val canvas = Canvas( bitmap )
			// The translate comes before the scale, so startY is measured in scaled output pixels,
			// not view pixels.
			canvas.translate( 0f, -startY.toFloat( ) )
			canvas.scale( scale, scale )
			webView.draw( canvas )
			startY = endY
			endY += Math.min( maxHeight, height - endY )
			bitmap
		}

		/**
		 * Streams every band into one JPEG at quality 80 on the single scheduler, so the whole
		 * bitmap never sits in memory at once. The stream is closed even if rendering throws, and
		 * the file is emitted only after finish.
		 */
		private suspend fun emitFile ( ) {
			val file = withContext ( SingleScheduler.INSTANCE ) {
				val starTime = System.currentTimeMillis( )
				val os = FileOutputStream( this@ScreenshotFlow.file )
				try {
				val writer = JpegWriter( 80, os )
				writer.start( width, height )
				while ( startY < endY ) {
					writer.writeFrame( renderSlice( ) )
				}
				writer.finish( )
				} finally {
					os.close( )
				}
				Log.e("share" , "$width,$height time ${System.currentTimeMillis( ) - starTime}")
				this@ScreenshotFlow.file
			}
			flowObserver.emit ( file )
		}

		/**
		 * The flow is single-use: collecting it renders from the current startY, and after one
		 * full pass startY equals endY.
		 */
		override suspend fun collect ( collector : FlowCollector<File>) {
			flowObserver = collector
			emitFile( )
		}
	}
	
	/**
	 * Hides the date, asks the printer flows for a PrintTask and takes its HTML preview with CSS
	 * that thickens table borders and enlarges fonts. That HTML is loaded into a new WebView with
	 * JavaScript off and wide-viewport overview mode. The WebView is emitted right away, but the
	 * share button waits for onPageFinished.
	 */
	private fun buildWebFlow ( bundle : Bundle, onLoadFinish : (View) -> Unit ) : FlowWarp<View> {
		val activity = requireActivity( ) as BaseActivity
		return FlowWarp.just ( BillPrinter( activity,"" ) )
			.concatMap {
				it.setHideDate ( true )
				Printer.PrinterFlows.collect ( it, bundle )
			}.map {
				( it as PrintTask ).generator.preview (
					listOf("td,th {\nborder: 2px solid black;\nfont-size: 150%;\n }"))
			}.observeOn( Dispatchers.Default )
			.map {
				val webView = WebView ( requireContext( ) )
				val mWposSetting = webView.settings
				mWposSetting.javaScriptCanOpenWindowsAutomatically = true
				mWposSetting.allowContentAccess = true
				mWposSetting.useWideViewPort = true
				mWposSetting.loadWithOverviewMode = true
				mWposSetting.builtInZoomControls = false
				mWposSetting.javaScriptEnabled = false
				mWposSetting.setSupportZoom( false )
				webView.loadDataWithBaseURL(
					null,
					it.toString( ),
					"text/HTML",
					"UTF-8",
					null)
				webView.webViewClient = object :WebViewClient(){
					override fun onPageFinished(view: WebView, url: String?) {
						super.onPageFinished( view, url )
						onLoadFinish( view )
						// The label reads requireView, so it is updated only while the fragment is
						// resumed.
						if (this@ShareConfirmSheet.isResumed)
							this@ShareConfirmSheet.updateImageLabel(Point(view.width,view.height))
					}
				}
				webView
			}
	}
	/**
	 * Builds a card that shows the server-rendered report image. The style comes from the
	 * preference remotePrint plus the order type id, which defaults to 0. If both that style and
	 * orderid are positive, the image loads at once. If the style is unset, the first List_ID from
	 * remote query 127 is used instead. If the style is set but orderid is not positive, only a
	 * message is shown.
	 */
	private fun buildImageFlow (bundle : Bundle, onLoadFinish : (View) -> Unit ) : FlowWarp<View> {
		val billData = BillData(bundle)
		val listType = PrefsHelper.get(requireContext(),"remotePrint${billData.ordertypeid}",0) as Int
		val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_recyclerview,null)
		view.setBackgroundColor(0xFFCCCCCC.toInt())
		val item_title = view.findViewById<TextView>( R.id.item_title )
		val item_image = view.findViewById<ImageView>( R.id.item_image )
		val number = view.findViewById<NumberText>( R.id.number )
		number.text = ""
		number.setColor(requireContext().getThemeColor(R.color.colorPrimary))
		number.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_baseline_settings_24,0)
		number.visibility = View.GONE
		item_title.setTextColor( 0xFFFF0000.toInt( ) )
		// Example: style 5 with orderid 0 gives listId 0 and a listType above 0, so the
		// not-yet-submitted message is shown.
		val listId = min(listType, billData.orderid)
		if (listId <= 0) {
			if (listType <= 0) {
				val loader = PriceSourceFactory.create( this, 3 )
				val imageId = loader.queryBill(
					call = 127,
					params = ApiQueryParams(billData.ordertypeid, BaseApplication.getUserID()))
					.map {
						if (!it.isEmpty) {
							val styleId = AppUtils.toInt( (it.toMapList()[0])[ "List_ID" ] )
							loadImageInto( styleId, billData, item_title, item_image, onLoadFinish )
						} else {
							item_image.visibility = View.GONE
							item_title.text = "打印样式为空"
						}
					}
				imageId.subscribe( lifecycle )
			} else {
				item_image.visibility = View.GONE
				item_title.text = "单据尚未提交,请先提交单据后分享!"
			}
		} else {
			loadImageInto( listType, billData, item_title, item_image, onLoadFinish )
		}
		return FlowWarp.just( view )
	}

	/**
	 * Fetches the report image from the GetReportImageBS.api endpoint with bill, style, user and
	 * account parameters. Memory and disk caches are bypassed and the timeout is 60 seconds.
	 * BitmapImageTarget also receives outFile, and its success callback sets the bitmap, hides the
	 * title, enables sharing and refreshes the size label.
	 */
	private fun loadImageInto(listType: Int, billData: BillData, item_title: TextView, item_image: ImageView, onLoadFinish: (View) -> Unit ) {
		val fileName = String.format("%s/GetReportImageBS.api?BillType=%s&Bill_ID=%s&StyleID=%s&UserID=%s&db_name=%s&u_Code=%s&zt_name=%s",
			BaseApplication.getBaseHttp(), billData.ordertypeid,
			billData.orderid,listType,BaseApplication.getUserID( ),
			BaseApplication.getBookName(),BaseApplication.getEmpName( ),
			PrefsHelper.getString(requireContext( ),"Ztcode",""))
		Log.d("printer", fileName)
		val onFail = Runnable {
			item_title.text = "网络请求失败,请重试!"
		}
		Glide.with(this).asBitmap().apply(RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE).timeout(60000).useAnimationPool(true)).load(fileName).error(R.drawable.noimg).into(BitmapImageTarget(item_image, outFile, Point(1080, 0xFFFF),{ loaded ->
			val it = loaded as Bitmap
			item_image.setImageBitmap(it)
			item_title.visibility = View.GONE
			onLoadFinish(item_image)
			updateImageLabel( Point(it.width,it.height) )
		},onFail))
	}

	/**
	 * Example: 1080x2400 gives newWidth 720, scale about 0.667 and the label "(720,1600)"; sizes
	 * at or under 720 wide are shown unchanged.
	 */
	private fun imageLabel(width: Int,height: Int ): String {
		val newWidth = min( width, maxWidth )
		val scale : Float = newWidth.toFloat() / width
		return "($newWidth,${(height * scale).toInt()})"
	}

	private fun updateImageLabel( size : Point ) {
		val imageBtn = requireView( ).findViewById<RadioButton>( R.id.type_image )
		Log.e("layout", "(${size.x},${size.y})")
		imageBtn.text = ( "图片" + imageLabel( size.x,size.y ) )
	}

	override fun onAttach ( context : Context ) {
		super.onAttach( context )
		// Makes a WebView draw its whole document, not only the visible part, which ScreenshotFlow
		// needs to capture full pages; the platform requires this before any WebView is created.
		WebView.enableSlowWholeDocumentDraw( )
	}

	override fun onCreateView ( inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle? ) : View? =
		inflater.inflate( R.layout.fragment_share_confirm, container, false )

	override fun onResume ( ) {
		super.onResume( )
		// Rebuilds the preview for the currently checked share type each time the sheet resumes.
		val data = requireArguments( ).getBinder( "data" ) as? BundleBinder ?: return
		prepareShare( requireView( ).findViewById<RadioGroup>( R.id.shareType ).checkedRadioButtonId, data.getBundle( )  )
	}

	@SuppressLint ( "CheckResult" )
	private fun prepareShare ( id : Int, bundle : Bundle )  {
		val share = requireView( ).findViewById<Button>( R.id.share )
		share.isEnabled = false
		// The name is orderno with '/' replaced by '_', because a slash would be read as a
		// directory separator.
		outFile =
			if ( id == R.id.type_html )
				File ( requireContext( ).externalCacheDir, bundle.getString( "orderno", "" )
					.replace( '/', '_' ) + ".html" )
			else
				File ( requireContext( ).externalCacheDir, bundle.getString( "orderno", "" )
					.replace( '/', '_' ) + ".jpg" )
		// Removes any stale file, because createCaptureFlow reuses an existing image file as-is
		// instead of re-rendering.
		if ( outFile.exists( ) ) outFile.delete( )
		val onLoadFinish : (View) -> Unit = { loadedView ->
			share.isEnabled = true
			share.setOnClickListener {
				generateShare( id == R.id.type_html, loadedView )
			}
		}
		val flow = if (id == R.id.remote_image)
			buildImageFlow( bundle, onLoadFinish )
		else
			buildWebFlow( bundle, onLoadFinish )
		val flow2 = flow.observeOn( Dispatchers.Main )
		flow2.subscribe(lifecycle,FlowConsume<View>{
			val webView = requireView( ).findViewById<FrameLayout>( R.id.webView )
			webView.removeAllViews()
			webView.addView(it)
		},FlowConsume<Throwable>{
			DialogUtils.showError( context, it )
		})
	}

	/**
	 * Captures the loaded view as a file and, on success, opens the destination picker and
	 * dismisses this sheet. The WeChat path is taken only when its icon was chosen and the app is
	 * installed; any other case uses the system chooser. Errors show a dialog, and the loading
	 * animation is dismissed on both paths.
	 */
	private fun generateShare(isHtml: Boolean,webView: View) {
		val data = requireArguments( ).getBinder( "data" ) as? BundleBinder ?: return
		val bill = BillData(data.getBundle( ))
		val activity = requireActivity( ) as? BaseActivity ?: return
		activity.showAnimation( )
		val flow = FlowWarp.just(webView).concatMap { createCaptureFlow( isHtml,webView,activity,bill ) }
		// Results for HTML are delivered on the single scheduler and results for images on the
		// main thread.
		val flow2 = flow.observeOn( if (isHtml) SingleScheduler.INSTANCE else Dispatchers.Main )
		flow2.subscribe(lifecycle,FlowConsume <File> {
			ShareSheetDialog { action ->
				val uri = activity.getFileUri( it )
				if (action == R.id.we_chat_icon && api.isWXAppInstalled) {
					val msg = WXMediaMessage( )
					// WeChat reads the file through a content URI, so read permission is granted
					// to its package first.
					activity.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
					msg.mediaObject = if (!isHtml) {
						WXImageObject(ByteArray(0)).apply {
							setImagePath(uri.toString())
						}
					} else {
						WXFileObject(uri.toString())
					}
					msg.setThumbImage( BitmapFactory.decodeResource( activity.resources, if (!isHtml) R.drawable.image else R.drawable.html ) )
					msg.mediaTagName = "sampleapp"
					msg.title = it.name
					msg.description = "示例分享"
					val req = SendMessageToWX.Req( )
					req.transaction = bill.orderno
					req.message = msg
					req.scene = SendMessageToWX.Req.WXSceneSession
					api.sendReq( req )
				} else {
					startShareIntent( !isHtml,uri,activity )
				}
			}.show( activity.supportFragmentManager, "shared" )
			dismiss( )
			activity.tryDismissLoading( )
		}, FlowConsume <Throwable> {
			DialogUtils.showError( activity,it )
			activity.tryDismissLoading( )
		})
	}

	/**
	 * For images, the sheet reuses an existing outFile or screenshots the view in 15000-pixel
	 * bands at most 720 wide. Example: 1080 wide and 120000 tall scales to 80000, which is above
	 * 0xFFFF, so it throws and the error dialog is shown. For HTML, the sheet regenerates the
	 * preview without extra CSS and writes it to outFile.
	 */
	private fun createCaptureFlow(isHtml: Boolean,webView: View,activity: BaseActivity,bill: BillData) : Flow<File> {
		return if ( !isHtml ) {
			if ( outFile.exists( ) )
				FlowWarp.just( outFile )
			else {
				val scale = min(webView.width, maxWidth).toFloat() / webView.width
				if ((webView.height * scale).toInt( ) > 0xFFFF)
					throw IllegalArgumentException("图片高度超过最大允许高度65535，请使用文档进行分享")
				DialogUtils.showToast(requireContext(),"正在生成图片，如条目数或者明细列太多导致速度过慢,不全等，可尝试使用文档分享")
				ScreenshotFlow( webView,outFile,Point(maxWidth,15000) )
			}
		} else {
				FlowWarp.just( BillPrinter( activity,"" ) )
					.concatMap {
						Printer.PrinterFlows.collect( it, bill.bundle )
					}.map {
						( it as PrintTask ).generator.preview(emptyList()).run {
							outFile.apply{
								this.writer().also{ writer ->
									writer.write(this@run.toString())
									writer.flush()
								}.close()
							}
						}
					}
		}
	}

	private fun startShareIntent(isImage: Boolean,uri : Uri,activity: BaseActivity ) {
		val shareAction = Intent( ).apply {
			action = Intent.ACTION_SEND
			addCategory( Intent.CATEGORY_DEFAULT )
			putExtra( Intent.EXTRA_STREAM, uri )
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
				Intent.FLAG_GRANT_PREFIX_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
			type = if (isImage) "image/*" else "text/html"
		}
		activity.startActivity( Intent.createChooser( shareAction, "请选择" ) )
	}
	override fun onViewCreated ( view : View, savedInstanceState : Bundle? ) {
		super.onViewCreated( view, savedInstanceState )
		val data = requireArguments( ).getBinder( "data" ) as? BundleBinder ?: return
		view.findViewById<RadioGroup>( R.id.shareType ).setOnCheckedChangeListener { _,id ->
			prepareShare( id, data.getBundle( )  )
		}
		// For order type 1002 the remote image option is hidden.
		if(data.getBundle().getInt("ordertypeid",-1) == 1002) {
			view.findViewById<View>( R.id.remote_image ).visibility = View.GONE
		}
		registerWeChat( )
	}

	/**
	 * Creates the WeChat API and registers the app id. The receiver registers it again whenever
	 * WeChat broadcasts its refresh action.
	 */
	private fun registerWeChat() {
		api = WXAPIFactory.createWXAPI(requireContext(),"YOUR_WECHAT_APP_ID",true)
		api.registerApp("YOUR_WECHAT_APP_ID")
		val receiver = object :BroadcastReceiver(){
			override fun onReceive(context: Context, intent: Intent) {
				api.registerApp("YOUR_WECHAT_APP_ID")
			}
		}
		wxReceiver = receiver
		val filter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
		// The broadcast comes from WeChat, another app; Android 13+ wants that said when registering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			requireActivity().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
		else requireActivity().registerReceiver(receiver, filter)
	}

	override fun onDestroyView ( ) {
		// Unregisters in step with onViewCreated's registration, so the activity does not keep a
		// receiver for a destroyed view.
		wxReceiver?.let { requireActivity( ).unregisterReceiver( it ) }
		wxReceiver = null
		super.onDestroyView( )
	}

	/**
	 * These EnvProvider members let flow helpers such as PriceSourceFactory tie work to this
	 * fragment's lifecycle and resources. The animation hooks do nothing here.
	 */
	override fun getInnerLifecycle() = lifecycle

	override fun getInnerResources() = resources

	override fun showAnimation() {}

	override fun dismissAnimation() {}

}
