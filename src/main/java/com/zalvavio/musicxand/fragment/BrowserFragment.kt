/*
 * Shows one folder of a remote device's file tree in a grid and turns the user's menu choices into
 * JSON commands posted through HttpRequestPostJson. init reads the folder from Bundle arguments
 * (Path, Type, Upnp, ID and the selector flags), and requestListing fetches its rows into
 * arrayList, which BrowserListingAdapter renders. The adapter's checked positions then drive most
 * menu actions. Opening a subfolder goes through buildBundleFromDictionary, which joins the row's
 * Path onto myPath and carries the selector settings along, so the same class serves plain
 * browsing and the folder, image and file pickers built by the companion factories. Play,
 * file-manager, conversion, tagging, cover-art and SMB share requests report failures from the
 * response's msg or a generic error as a toast, and many of them call reload on success.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.BrowserListingAdapter
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.DeleteDialog
import com.zalvavio.musicxand.dialog.ImportDBDialog
import com.zalvavio.musicxand.dialog.ImportDBDialogHandler
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import com.zalvavio.musicxand.dialog.SimpleInputDialog
import com.zalvavio.musicxand.dialog.SimpleSelectorDialog
import com.zalvavio.musicxand.fragment.view.FormView
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import com.zalvavio.musicxand.fragment.view.OverlayInfoView
import com.zalvavio.musicxand.fragment.view.OverlaySearchCoverArt
import com.zalvavio.musicxand.fragment.view.RecyclerViewIndexBar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Its lifecycle runs onCreateView, then onActivityCreated, then init, which needs the inflated
 * view. The menu methods, in turn, need init to have built mAdapter.
 */
class BrowserFragment : BaseFragment() {
    /**
     * The same list object is handed to BrowserListingAdapter in getNewAdapter, so it is cleared
     * and refilled in place and never replaced. Indexes into it are the positions the adapter
     * reports as checked and the pos arguments of the row actions.
     */
    val arrayList = ArrayList<Dictionary>()

    /**
     * Slash-joined path of the shown folder. Blank means the root listing: requestListing then
     * sends Cmd1 Root, and buildBundleFromDictionary uses child paths without a prefix.
     */
    var myPath = ""
    /**
     * Type bit flags of the shown folder, taken from the Type argument, or 0 when that is missing
     * or not an integer. requestListing overwrites it with Dev|Sub at the root. Menu building and
     * requestPlayAllSongs test it against the fTypeMask bits.
     */
    var myType = 0
    /**
     * Sent as Overwrite with every copy and move, and persisted under browser_overwrite by the
     * Overwrite menu item.
     */
    var optionOverwrite = false
    var dirOnly = false
    var imageOnly = false
    /**
     * Sent as SubDir with each Browser Play request built for plain folders; playlist and UPnP
     * requests leave it out.
     */
    var optionPlaySubFolder = false
    /**
     * Extension filter from the Ext argument. When it is non-blank, requestListing sends it and
     * setTitle appends it to the Select_File prefix.
     */
    var Ext: String? = null;

    /**
     * Purpose of a selector instance. Its name travels in the selectorAction bundle entry and is
     * restored with valueOf in init. Its resId becomes the title of the Select item in the
     * selector's top menu.
     */
    enum class SelectorAction(val resId: Int) {
        SelectFolder(R.string.Select_Folder),
        MoveInto(R.string.Move_Into),
        CopyInto(R.string.Copy_Into),
        ExportInto(R.string.Export_Into),
        SelectCoverArt(R.string.Select_Coverart),
        SelectFile(R.string.Select_File)
    }

    var selectorAction: SelectorAction? = null
    /**
     * Set only by the companion factories and never restored from arguments, so a child selector
     * folder opened from a Bundle has it null. The Select menu item calls it with the selector's
     * own myPath and null info.
     */
    var selectorCallback: ((path: String, pathInfo: Dictionary?) -> Unit)? = null

    /**
     * Upnp object from the arguments. It is sent with the listing request and copied into a
     * child's Bundle when the child row has no Upnp of its own.
     */
    private var myUpnp: JSONObject? = null
    private var mySize = ""
    private var myFree = ""
    /**
     * Sent as ID with the listing request when it is non-blank.
     */
    private var myID = ""


    /**
     * Assigned in installAdapterToRecyclerView. reload, the menu checks and recalculateSpanCount
     * all read it, so they must not run before init.
     */
    lateinit var mAdapter: BrowserListingAdapter
    /**
     * Created in setupRecyclerViewAdapter with one span; recalculateSpanCount then sets the count
     * from the cover view mode.
     */
    internal lateinit var gridLayoutManager: GridLayoutManager

    companion object {
        /**
         * Single-bit flags tested on the shown folder's myType and on each row's getItemType.
         * Several can be set together: requestListing sets Dev|Sub at the root, and
         * prepareTopContextMenuForShowing compares myType against Net|Dev|Sub.
         */
        const val fTypeMask_Play_Top      = 0x0001
        const val fTypeMask_Play_Option   = 0x0002
        const val fTypeMask_Play_Check    = 0x0004
        const val fTypeMask_Play_Select   = 0x0008
        const val fTypeMask_FileMgr       = 0x0020
        const val fTypeMask_Check         = 0x0010
        const val fTypeMask_Sub           = 0x0080
        const val fTypeMask_Dev           = 0x0100
        const val fTypeMask_Hdd           = 0x0200
        const val fTypeMask_Usb           = 0x0400
        const val fTypeMask_Cd            = 0x0800
        const val fTypeMask_Net           = 0x1000
        const val fTypeMask_Upnp          = 0x2000
        const val fTypeMask_Root          = 0x4000
        const val fTypeMask_Dir           = 0x8000
        const val fType_Cue               = 0x600B3
        const val fType_CuePlsSong        = 0x7004A
        const val fType_Pls               = 0x200B3
        const val fType_PlsSong           = 0x3005E
        const val fTypeMask_Song          = 0x10000
        const val fTypeMask_Pls           = 0x20000
        const val fTypeMask_Cue           = 0x40000
        const val fTypeMask_IRadio        = 0x80000
        const val fTypeMask_IsoFile       = 0x100000
        const val fTypeMask_IsoRoot       = 0x200000
        const val fTypeMask_Image         = 0x400000
        const val fTypeMask_File          = 0x800000
        const val fTypeMask_Scan          = 0x1000000
        /**
         * When this bit is on myType, the new-folder, tagging, convert, ReplayGain and import
         * items stay hidden. When it is on every checked row, delete and move stay hidden.
         */
        const val fTypeMask_ReadOnly      = 0x40

        const val bModeMask_Dir           = 0x1
        const val bModeMask_Image         = 0x2
        const val bModeMask_Copy          = 0x4
        const val bModeMask_Move          = 0x8
        const val bModeMask_Export        = 0x10
        const val bModeMask_Option        = 0x20
        const val bModeMask_Top           = 0x40

        const val fTypeMask_Media         = 33554432

        /**
         * Every factory ends here. mainActivity and the right navigation view pair are attached
         * directly to the instance, not through arguments, so a child fragment built from
         * buildBundleFromDictionary's Bundle still has to come through newInstance.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle = Bundle()): BrowserFragment {
            val f = BrowserFragment()
            f.arguments = bundle
            f.mainActivity = mainActivity
            val navView = mainActivity.getRightNavigationView()
            f.topContextNavView = navView.first;
            f.menuRightDividerItemDecoration = navView.second
            return f
        }

        /**
         * Sets selector mode with dirOnly, so requestListing sends DirOnly, and
         * prepareTopContextMenuForShowing offers Select, titled from selectorAction, in folders
         * whose type has the Dir bit. The title prefix is Select_Folder for every action,
         * including MoveInto and CopyInto.
         */
        fun newDirSelector(mainActivity: MainActivity, selectorAction: SelectorAction, selectorCallback: (path: String, pathInfo: Dictionary?) -> Unit): BrowserFragment {
            val bundle = Bundle()
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", MusicXDefs.Listing.Files.name)
            bundle.putString("selectorTitlePrefix", mainActivity.getResources().getString(R.string.Select_Folder))
            bundle.putBoolean("dirOnly", true)
            bundle.putString("selectorAction", selectorAction.name)
            val f = newInstance(mainActivity, bundle)
            f.selectorCallback = selectorCallback;
            return f
        }

        /**
         * imageOnly makes requestListing send Image, and the fixed SelectCoverArt action is stored
         * for child folders.
         */
        fun newImageSelector(mainActivity: MainActivity, selectorCallback: (path: String, pathInfo: Dictionary?) -> Unit): BrowserFragment {
            val bundle = Bundle()
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", MusicXDefs.Listing.Files.name)
            bundle.putString("selectorTitlePrefix", mainActivity.getResources().getString(R.string.Select_Coverart))
            bundle.putBoolean("imageOnly", true)
            bundle.putString("selectorAction", SelectorAction.SelectCoverArt.name)
            val f = newInstance(mainActivity, bundle)
            f.selectorCallback = selectorCallback;
            return f
        }

        /**
         * Stores no title prefix, so setTitle falls back to Select_File plus the extension. A
         * blank or null ext is left out of the Bundle, which leaves Ext null after init.
         */
        fun newFileSelector(mainActivity: MainActivity, ext: String?, selectorCallback: (path: String, pathInfo: Dictionary?) -> Unit): BrowserFragment {
            val bundle = Bundle()
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", MusicXDefs.Listing.Files.name)
            bundle.putString("selectorAction", SelectorAction.SelectFile.name)
            if (!ext.isNullOrBlank()) {
                bundle.putString("Ext", ext)
            }
            val f = newInstance(mainActivity, bundle)
            f.selectorCallback = selectorCallback;
            return f
        }

        /**
         * A song row needs the Song bit without the Pls bit, so a row that carries both is not
         * counted as a song.
         */
        fun isSongFile(type: Int): Boolean {
            return Util.hasAllBits(type, fTypeMask_Song) && !Util.hasAllBits(type, fTypeMask_Pls)
        }

        fun isSongOrImageFile(type: Int): Boolean {
            return isSongFile(type) || Util.hasAllBits(type, fTypeMask_Image)
        }
        fun isSongOrDir(type: Int): Boolean {
            return isSongFile(type) || Util.hasAllBits(type, fTypeMask_Dir)
        }

        /**
         * Rebuilds the Path form field as a UNC-style path from the server's address and the
         * share. For example, serverMap {"S1" to "ADDR"} with server "S1" and share "music" gives
         * \\ADDR\music. A server missing from the map, or mapped to a blank address, sets an empty
         * path.
         */
        fun showShareInfoOnPathUpdated(serverMap: HashMap<String, String>, pathHolder: kotlin.jvm.internal.Ref.ObjectRef<FormView.FormEntryHolder>, server: String, share: String) {
            val ipAddr = serverMap.get(server) ?: ""
            val path = if (!ipAddr.isBlank()) "\\\\${ipAddr}\\${share}" else ""
            pathHolder.element.setModifiedValueFn?.invoke(path)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    /**
     * init runs here, not in onCreateView, because it looks up child views through getView(),
     * which is only set once onCreateView has returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init();
    }

    private fun init() {
        listing = MusicXDefs.Listing.Files
        // Sorting and cover view preferences are stored per listing, so listing has to be set to
        // Files before they load.
        setSorting(MusicXDefs.Companion.loadSortingPreference(mainActivity.getApplicationContext(), listing))
        setCoverView(MusicXDefs.Companion.loadCoverViewPreference(mainActivity.getApplicationContext(), listing))

        // Both options come back from shared preferences written by handleTopContextMenu, so they
        // survive across instances.
        optionPlaySubFolder = Util.loadSharedPreferencesBoolean(mainActivity as Context, "browser_playsubfolder")
        optionOverwrite = Util.loadSharedPreferencesBoolean(mainActivity as Context, "browser_overwrite")

        val args = arguments
        if (args != null) {
            myID = args.getString("ID") ?: ""
            val pathStr = args.getString("Path") ?: ""
            myPath = pathStr
            // Type arrives as a string; any value that does not parse as an integer gives 0, which
            // has no mask bits set.
            myType = args.getString("Type")?.toIntOrNull() ?: 0
            mySize = args.getString("Size") ?: ""
            myFree = args.getString("Free") ?: ""
            val upnpStr = args.getString("Upnp");
            if (upnpStr != null) {
                myUpnp = JSONObject(upnpStr)
            }
            dirOnly = args.getBoolean("dirOnly", false)
            imageOnly = args.getBoolean("imageOnly", false)
            Ext = args.get("Ext")?.toString()
            // valueOf throws IllegalArgumentException for a name that is not a SelectorAction
            // constant; a missing entry leaves selectorAction null.
            selectorAction = args.getString("selectorAction")?.let { SelectorAction.valueOf(it) }
        }

        getView()?.findViewById<LinearLayout>(R.id.topContextMenu)?.setOnClickListener(btnClick)

        // The index bar is bound to the RecyclerView before the adapter exists; updateIndices
        // later fills it or hides it.
        getView()?.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)!!.setRecyclerView(getView()?.findViewById<RecyclerView>(R.id.mRecyclerView)!!);
        // The order is required: the adapter reads myPath at construction, recalculateSpanCount
        // needs gridLayoutManager and mAdapter, and reload uses mAdapter.
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    override fun setTitle() {

        // In selector mode, a non-blank selectorTitlePrefix wins. Otherwise the prefix follows
        // dirOnly, then imageOnly, then the file case. For example, a file selector with Ext "cue"
        // shows "<Select_File> - cue : " followed by the path.
        val prefix = if (selectorMode) {
            if (selectorTitlePrefix.isNotBlank()) {
                selectorTitlePrefix + " : ";
            } else {
                if (dirOnly) {
                    mainActivity.getResources().getString(R.string.Select_Folder) + " : ";
                } else if (imageOnly) {
                    mainActivity.getResources().getString(R.string.Select_Coverart) + " : ";
                } else {
                    mainActivity.getResources().getString(R.string.Select_File) + (if (Ext.isNullOrBlank()) "" else " - " + Ext) + " : ";
                }
            }
        } else "";

        // A blank myPath, the root, shows the Browser string instead of a path.
        getView()?.findViewById<TextView>(R.id.textviewTitle)?.setText(prefix + myPath.ifBlank { getResources().getString(R.string.Browser) });
    }

    /**
     * The layout manager and the adapter get the same span count, so that the item layout and the
     * grid stay consistent when the cover view mode changes.
     */
    override fun recalculateSpanCount() {
        val spanCount = MusicXDefs.Companion.calculateSpanCount(
            mainActivity.getApplicationContext(), coverView
        )
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }

    /**
     * The listener is attached only to topContextMenu, and the click is matched by comparing view
     * identity.
     */
    private val btnClick = View.OnClickListener { view ->
        when (view) {
            getView()?.findViewById<View>(R.id.topContextMenu) -> (getActivity() as MainActivity).toggleTopContextMenu(this)
        }
    }

    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(getActivity() as Context, 1, GridLayoutManager.VERTICAL, false);
    }

    /**
     * Builds the arguments for a child fragment of the row dic. Standard keys are copied when
     * present; addStringKeys adds further keys from the row. Values are written with getString, so
     * the child's init reads them all back as strings.
     */
    internal fun buildBundleFromDictionary(
        dic: Dictionary,
        vararg addStringKeys: String
    ): Bundle {
        val bundle = Bundle()
        var addKeys = arrayOf("ID", "Path", "Type", "Size", "Free", "Upnp")
        for (key in addKeys) {
            if (dic.getObject(key) != null) {
                // Only Path is made absolute. For example, myPath "hdd/Music" and row Path "Jazz"
                // give "hdd/Music/Jazz". At the root, the row's Path is used as it stands.
                if (key == "Path" && !myPath.isBlank()) {
                    bundle.putString(key, "${myPath}/${dic.getString(key)}")
                } else {
                    bundle.putString(key, dic.getString(key))
                }
            }
        }
        for (key in addStringKeys) {
            if (dic.getObject(key) != null) {
                bundle.putString(key, dic.getString(key))
            }
        }

        // A row without its own Upnp inherits the current folder's, so the child listing request
        // still sends one.
        myUpnp?.let {
            if (!bundle.containsKey("Upnp"))
                bundle.putString("Upnp", it.toString())
        }
        // Selector settings are copied into the child so the picker keeps its filters and title as
        // the user descends. selectorCallback cannot travel in a Bundle.
        if (selectorMode) {
            bundle.putBoolean("selectorMode", selectorMode)
            bundle.putString("selectorTarget", selectorTarget.name)
            bundle.putString("selectorTitlePrefix", selectorTitlePrefix)
            bundle.putBoolean("dirOnly", dirOnly)
            bundle.putBoolean("imageOnly", imageOnly)
            selectorAction?.let { bundle.putString("selectorAction", it.name)}
            Ext?.let { bundle.putString("Ext", it) }
        }
        return bundle
    }


    /**
     * The adapter receives myPath when it is constructed and shares arrayList with this fragment.
     */
    private fun getNewAdapter(): BrowserListingAdapter {
        return BrowserListingAdapter(
            mainActivity.applicationContext,
            R.layout.row_layout,
            arrayList,
            BrowserAdapterListener(this@BrowserFragment),
                myPath
        )
    }

    /**
     * A fresh adapter replaces the old one; setRecyclerView gives it the view it is attached to.
     */
    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        getView()?.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter = mAdapter
        mAdapter.setRecyclerView(getView()?.findViewById<View>(R.id.mRecyclerView) as RecyclerView)
    }

    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        getView()?.findViewById<RecyclerView>(R.id.mRecyclerView)!!.layoutManager = gridLayoutManager;
        // The divider decoration uses the same gridLayoutManager, so it must be created after that
        // manager is assigned.
        getView()?.findViewById<RecyclerView>(R.id.mRecyclerView)!!.addItemDecoration(
            ListingItemDecoration(
                mainActivity as Context,
                gridLayoutManager,
                R.drawable.divider_1dp_lightgray
            )
        );
        installAdapterToRecyclerView()
    }

    /**
     * With no rows checked, playing depends on the folder's Play_Top bit. With rows checked, one
     * checked row carrying Play_Check is enough. In selector mode it is never playable.
     */
    private fun isPlayableFromTopContextMenu(): Boolean {
        if (selectorMode) return false

        if (!mAdapter.hasCheckedItems())
            return Util.hasAllBits(myType, fTypeMask_Play_Top)

        for (i in mAdapter.getCheckedItems()) {
            if (Util.hasAllBits(arrayList[i].getItemType(), fTypeMask_Play_Check)) {
                return true;
            }
        }
        return false
    }

    /**
     * True only when at least one checked row has the FileMgr bit; with nothing checked, the
     * file-manager items stay hidden.
     */
    private fun isFileMgrFromTopContextMenu(): Boolean {
        if (selectorMode) return false

        if (!mAdapter.hasCheckedItems())
            return false

        for (i in mAdapter.getCheckedItems()) {
            if (Util.hasAllBits(arrayList[i].getItemType(), fTypeMask_FileMgr)) {
                return true;
            }
        }
        return false
    }

    /**
     * True when at least one checked row lacks the ReadOnly bit. For example, checking one
     * read-only and one writable row still allows delete and move.
     */
    private fun isRemovableFromTopContextMenu(): Boolean {
        if (selectorMode) return false
        if (!mAdapter.hasCheckedItems()) return false
        for (i in mAdapter.getCheckedItems()) {
            if (!Util.hasAllBits(arrayList[i].getItemType(), fTypeMask_ReadOnly)) {
                return true;
            }
        }
        return false
    }

    /**
     * Checked rows are tested when any exist; otherwise all rows of the folder are tested. Either
     * way, it is true as soon as one song is found.
     */
    private fun isSongFileSelected(): Boolean {
        val selectedArray = mAdapter.getCheckedDictArray()
        if (selectedArray.isNotEmpty()) {
            for (dic in selectedArray) {
                if (isSongFile(dic.getItemType())) {
                    return true;
                }
            }
        } else {
            for (dic in arrayList) {
                if (isSongFile(dic.getItemType())) {
                    return true;
                }
            }
        }
        return false
    }

    /**
     * The item for the current mode is hidden, so only the other two modes can be chosen. Any mode
     * other than Small or Large is treated as List.
     */
    private fun setCoverViewMenu(it: MusicXDefs.CoverView) {
        val menu = topContextNavView.getMenu()
        when (it) {
            MusicXDefs.CoverView.Small -> {
                menu.findItem(R.id.coverList).setVisible(true);
                menu.findItem(R.id.coverSmall).setVisible(false);
                menu.findItem(R.id.coverLarge).setVisible(true);
            }

            MusicXDefs.CoverView.Large -> {
                menu.findItem(R.id.coverList).setVisible(true);
                menu.findItem(R.id.coverSmall).setVisible(true);
                menu.findItem(R.id.coverLarge).setVisible(false);
            }

            else -> {
                menu.findItem(R.id.coverList).setVisible(false);
                menu.findItem(R.id.coverSmall).setVisible(true);
                menu.findItem(R.id.coverLarge).setVisible(true);
            }
        }
    }

    /**
     * With no stored url, it returns before touching the list, so the current rows stay on screen
     * and doAfter is never called.
     */
    override fun reload(doAfter: (() -> Unit)?) {
        val url: String?= Util.loadSharedPreferences(requireContext(), "url")

        if (url.isNullOrBlank()) {
            return;
        }

        // The info queue is reset and the checks cleared before the rows go, so that nothing
        // refers to positions of the old listing.
        mAdapter.resetInfoQueue()
        arrayList.clear()
        mAdapter.clearCheckedItems()
        requestListing(doAfter)
    }

    /**
     * The index bar is shown only for more than 100 rows. Each row gets one char: a space for
     * device and folder rows that are not UPnP, and otherwise the first character of its Path.
     */
    private fun updateIndices() {
        if (arrayList.size > 100) {
            getView()?.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)?.setVisibility(View.VISIBLE)
            val cs = CharArray(arrayList.size)
            val size = arrayList.size
            if (size > 0) {
                for(i in 0 until size) {
                    val type = arrayList[i].getItemType()
                    if (Util.hasAnyBits(type, fTypeMask_Dev or fTypeMask_Dir) && !Util.hasAnyBits(type, fTypeMask_Upnp)) {
                        cs[i] = ' '
                    } else {
                        cs[i] = arrayList[i].getString("Path")[0]
                    }
                }
            }

            getView()?.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)?.setBackDataForIndices(cs)
        } else {
            getView()?.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)?.setVisibility(View.GONE)
        }
    }

    /**
     * Builds the Browser request: Cmd1 Root for a blank path, otherwise Folder with Path. The
     * optional filters, Upnp and ID are added only when set.
     */
    private fun requestListing(doAfter: (() -> Unit)?) {
        val json = JSONObject()
        json.put("Cmd0", "Browser");
        if (myPath.isBlank()) {
            json.put("Cmd1", "Root");
            // At the root, myType is forced to Dev|Sub. That exact value never equals Net|Dev|Sub,
            // so the add-share item is not offered at the root itself.
            myType = fTypeMask_Dev or fTypeMask_Sub
        } else {
            json.put("Cmd1", "Folder");
            json.put("Path", myPath);
        }

        if (dirOnly) {
            json.put("DirOnly", dirOnly);
        }

        if (imageOnly) {
            json.put("Image", imageOnly);
        }
        if (!Ext.isNullOrBlank()) {
            json.put("Ext", Ext);
        }
        if (myUpnp != null) {
            json.put("Upnp", myUpnp);
        }
        if (!myID.isBlank()) {
            json.put("ID", myID);
        }
        // The listener's success path needs both success true and a Result array; anything else
        // toasts msg.
        HttpRequestPostJson.buildLoading(mainActivity.applicationContext, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success") && parsingJsonObj.opt("Result") is JSONArray) {
                    // The list and the checks are cleared again on arrival, so the list holds only
                    // this response's rows even if other rows were added since reload.
                    mAdapter.clearCheckedItems(false)
                    arrayList.clear()
                    // Free and Size are joined into Bot2 with Free first. For example, Free "10
                    // GB" and Size "64 GB" give "10 GB / 64 GB", and a row with only Size shows it
                    // alone.
                    for (dic in getArrayDictFromListing(parsingJsonObj.getJSONArray("Result"))!!) {
                        val array = arrayListOf<String>()
                        val free = dic.getObject("Free")
                        if (free != null) {
                            array.add(free.toString())
                        }
                        val size = dic.getObject("Size")
                        if (size != null) {
                            array.add(size.toString())
                        }

                        if (!array.isEmpty()) {
                            dic.addString("Bot2", array.joinToString(" / "))
                        }
                        arrayList.add(dic);
                    }
                    // doAfter runs only after the adapter and the index bar reflect the new rows;
                    // on a failed or errored request it is not called.
                    mAdapter.notifyDataSetChanged();
                    updateIndices();
                    doAfter?.invoke();
                } else {
                    Util.toast(
                        mainActivity.applicationContext, parsingJsonObj.optString("msg"),
                        Toast.LENGTH_LONG
                    )
                }
            }

            override fun httpRequestError() {
                Util.toast(
                    mainActivity.applicationContext,
                    getResources().getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG
                );
            }
        }
        ).start();
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems();
    }

    /**
     * The menu is rebuilt from browser_topmenu on each load, and the option titles are set from
     * the current fields. Overwrite's title is set only when it is on; otherwise the title from
     * the resource stays.
     */
    override fun loadTopContextMenu() {
        val menu = topContextNavView.getMenu()
        menu.clear()
        topContextNavView.inflateMenu(R.menu.browser_topmenu)
        val option = menu.findItem(R.id.playSubFolder)
        if (optionPlaySubFolder) {
            option.setTitle(R.string.Play_Sub_Folder_On)
        } else {
            option.setTitle(R.string.Play_Sub_Folder_Off)
        }
        if (optionOverwrite) menu.findItem(R.id.browser_filemgr_overwrite).setTitle(R.string.Overwrite_On)
    }

    /**
     * Collects the ids that should be visible and hands them to setMenuVisibleExclusive. Reload is
     * always offered.
     */
    override fun prepareTopContextMenuForShowing() {

        var menuList = ArrayList<Int>()
        
        val hasDir = Util.hasAllBits(myType, fTypeMask_Dir)
        val canFileMgr = !Util.hasAllBits(myType, fTypeMask_ReadOnly)
        menuList.add(R.id.optionReload);
        // Exact equality: a folder whose type has these three bits and no others gets the
        // add-share item.
        if (myType == (fTypeMask_Net or fTypeMask_Dev or fTypeMask_Sub)) {
            menuList.add(R.id.topmenu_add_share);
        }

        // In a selector, only Reload, Select, New Folder and Close can show, and Select and New
        // Folder need dirOnly and a Dir folder.
        if (selectorMode) {
            if (dirOnly && hasDir) {
                menuList.add(R.id.menu_itemctx_select);
                selectorAction?.let {
                    topContextNavView.menu.findItem(R.id.menu_itemctx_select).setTitle(it.resId);
                }
                if (canFileMgr) {
                    menuList.add(R.id.menu_itemctx_new_folder);
                }
            }

            menuList.add(R.id.playListClose);
            setMenuVisibleExclusive(menuList, topContextNavView.getMenu());
        } else {
            // The play items and the tool items depend on isPlayableFromTopContextMenu. The tool
            // items also need a writable folder.
            if (isPlayableFromTopContextMenu()) {
                menuList.addAll( listOf(
                    R.id.playSubFolder,
                    R.id.clearPlay,
                    R.id.playNow,
                    R.id.playNext,
                    R.id.playLast
                ))
                if (canFileMgr) {
                    if (isSongFileSelected()) {
                        menuList.add(R.id.menu_itemctx_search_coverart)
                        // Global flags are compared with true, so a null flag counts as false:
                        // set-tag then stays hidden, while ReplayGain and import are shown.
                        if (Global.devScanDB == true) {
                            menuList.add(R.id.menu_itemctx_set_tag)
                        }
                    }
                    menuList.add(R.id.menu_itemctx_convert)
                    if (Global.devSigma != true) {
                        menuList.add(R.id.menu_itemctx_replaygain)
                        menuList.add(R.id.menu_itemctx_clear_replaygain)
                    }
                    if (Global.devScanDB != true) {
                        menuList.add(R.id.menu_itemctx_import_to_db)
                    }
                }
            }

            if (hasDir && canFileMgr) {
                menuList.add(R.id.menu_itemctx_new_folder)
            }
            // Delete and move need a writable checked row; copy and overwrite need only a checked
            // row with the FileMgr bit.
            if (isFileMgrFromTopContextMenu()) {
                if (isRemovableFromTopContextMenu()) {
                    menuList.add(R.id.browser_filemgr_delete);
                    menuList.add(R.id.browser_filemgr_move);
                }
                menuList.add(R.id.browser_filemgr_overwrite);
                menuList.add(R.id.browser_filemgr_copy);
            }

            setMenuVisibleExclusive(menuList, topContextNavView.getMenu())
            setCoverViewMenu(coverView)
        }
        setRightMenuAccentAt(intArrayOf(
            R.id.topmenu_add_share,
            R.id.playListClose,
            R.id.menu_itemctx_search_coverart,
            R.id.menu_itemctx_new_folder

        ))
    }

    /**
     * Returns true for every item except the two toggles, which return false.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.getItemId()) {
            R.id.topmenu_add_share -> {
                showShareInfo(null)
            }
            R.id.browser_filemgr_delete -> {
                if (mAdapter.hasCheckedItems()) {
                    doDelete(mAdapter.getCheckedDictArray());
                }
            }

            R.id.browser_filemgr_move -> {
                if (mAdapter.hasCheckedItems()) {
                    doMove(mAdapter.getCheckedDictArray());
                }
            }

            R.id.browser_filemgr_copy -> {
                if (mAdapter.hasCheckedItems()) {
                    doCopy(mAdapter.getCheckedDictArray());
                }
            }

            R.id.optionReload -> {
                reload();
            }
            
            R.id.menu_itemctx_new_folder -> {
                doNewFolder();
            }
            R.id.menu_itemctx_set_tag -> {
                doOpenSetAlbum(mAdapter.getCheckedDictArray())
            }
            R.id.menu_itemctx_search_coverart -> {
                doSearchCoverArt(mAdapter.getCheckedDictArray())
            }
            R.id.menu_itemctx_select -> {
                // Hands the selector's own folder back with null info; the callers treat null info
                // as "use path as is".
                if (selectorMode) selectorCallback?.invoke(myPath, null)
            }
            R.id.coverLarge, R.id.coverSmall, R.id.coverList -> {
                setCoverView(when(menuItem.getItemId()) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                })
            }
            // These integers are sent as Where: clearPlay 3, playNow 0, playNext 2, playLast 1.
            // With nothing checked, the whole folder is played instead.
            R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast -> {
                val where = when (menuItem.getItemId()) {
                    R.id.clearPlay -> 3
                    R.id.playNow -> 0
                    R.id.playNext -> 2
                    else -> 1
                }
                if (mAdapter.hasCheckedItems()) {
                    requestPlaySelectedSongs(where, mAdapter.getCheckedDictArray());
                } else {
                    requestPlayAllSongs(where);
                }
            }
            R.id.playListClose -> {
                mainActivity.removeSelector()
            }
            // The option is saved at once and read back by init; loadTopContextMenu titles the
            // item from this field. Returning false here and for Overwrite are the only cases where
            // this handler does not report the item as handled.
            R.id.playSubFolder -> {
                if (optionPlaySubFolder) {
                    optionPlaySubFolder = false;
                    Util.saveSharedPreferences_boolean(mainActivity as Context, "browser_playsubfolder", false);
                    menuItem.setTitle(R.string.Play_Sub_Folder_Off);
                } else {
                    optionPlaySubFolder = true;
                    Util.saveSharedPreferences_boolean(mainActivity as Context, "browser_playsubfolder", true);
                    menuItem.setTitle(R.string.Play_Sub_Folder_On);
                }
                return false;
            }
            R.id.browser_filemgr_overwrite -> {
                optionOverwrite = !optionOverwrite
                Util.saveSharedPreferences_boolean(mainActivity as Context, "browser_overwrite", optionOverwrite)
                menuItem.setTitle(if (optionOverwrite) R.string.Overwrite_On else R.string.Overwrite_Off)
                return false
            }
            
            // The convert, ReplayGain and import items act on the checked rows' Paths, or on every
            // row's Path when nothing is checked.
            R.id.menu_itemctx_convert -> {
                doConvert(
                    if (mAdapter.hasCheckedItems()) {
                        dictGetStringList(mAdapter.getCheckedDictArray(), "Path")
                    } else {
                        dictGetStringList(arrayList, "Path")
                    }
                )
            }

            R.id.menu_itemctx_replaygain -> {
                doReplayGain(
                    if (mAdapter.hasCheckedItems()) {
                        dictGetStringList(mAdapter.getCheckedDictArray(), "Path")
                    } else {
                        dictGetStringList(arrayList, "Path")
                    }
                )
            }
            R.id.menu_itemctx_clear_replaygain -> {
                doClearReplayGain(
                    if (mAdapter.hasCheckedItems()) {
                        dictGetStringList(mAdapter.getCheckedDictArray(), "Path")
                    } else {
                        dictGetStringList(arrayList, "Path")
                    }
                )
            }

            R.id.menu_itemctx_import_to_db -> {
                doImport(
                    if (mAdapter.hasCheckedItems()) {
                        dictGetStringList(mAdapter.getCheckedDictArray(), "Path")
                    } else {
                        dictGetStringList(arrayList, "Path")
                    }
                )
            }

            else ->  {
                Util.toast(mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
            }
        }
        return true;
    }

    /**
     * Plays the row at pos. The request form depends on its type bits, tested in this order: Pls,
     * then Upnp, then a plain file or folder.
     */
    internal fun requestPlaySingle(where: Int, pos: Int) {
        val dic = arrayList[pos]
        val dicArr = ArrayList<Dictionary>(1)
        dicArr.add(arrayList[pos])
        val type = dic.getItemType()
        val json = if (Util.hasAllBits(type, fTypeMask_Pls)) {
            val json = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "Pls", "Play")
            // An internet-radio or song entry inside a playlist is addressed by the playlist
            // folder's path and its index. For example, pos 3 sends Path myPath with Indexes [3].
            // A playlist file itself is sent by its joined path.
            if (Util.hasAnyBits(type, fTypeMask_IRadio or fTypeMask_Song)) {
                json.put("Path", myPath);
                jsonSetIntArrayAsKey(json, intArrayOf(pos), "Indexes");
            } else {
                json.put("Path", "${myPath}/${dic.getString("Path")}");
            }
            json
        } else if (Util.hasAllBits(type, fTypeMask_Upnp)) {
            val json = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "Upnp", "Play")
            json.put("Items", getJSONArrayFromDictList(dicArr))
        } else {
            val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "Play")
            json.put("Root", myPath);
            json.put("SubDir", optionPlaySubFolder)

            val strArr = dictGetStringList(dicArr, "Path")

            // A Dir row goes under Dirs, and any other row under Files, both relative to Root.
            if (Util.hasAllBits(type, fTypeMask_Dir)) {
                json.put("Dirs", JSONArray(strArr))
            } else {
                json.put("Files", JSONArray(strArr))
            }
            json
        }
        json.put("Where", where)
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success"))
                    Util.toast(
                        mainActivity as Context, parsingJsonObj.optString("msg", "Unknown error"),
                        Toast.LENGTH_LONG
                    )
            }

            override fun httpRequestError() {
                Util.toast(
                    mainActivity as Context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG
                );
            }
        });
    }

    private fun requestPlaySelectedSongs(where: Int, arrDic: ArrayList<Dictionary>) {
        // Branches on the shown folder's type, not on the rows. Inside a playlist, the checked
        // adapter positions are sent as Indexes.
        val json = if (Util.hasAllBits(myType, fTypeMask_Pls)) {
            val json = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "Pls", "Play")
            json.put("Path", myPath);
            jsonSetIntArrayAsKey(json, mAdapter.getCheckedItems().toIntArray(), "Indexes");
            json
        } else if (Util.hasAllBits(myType, fTypeMask_Upnp)) {
            val json = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "Upnp", "Play")
            val dicArr = ArrayList<Dictionary>()
            for (pathDic in arrDic) {
                if (Util.hasAllBits(pathDic.getItemType(), fTypeMask_Song)) {
                    dicArr.add(pathDic)
                }
            }

            json.put("Items", getJSONArrayFromDictList(dicArr))
            json
        } else {
            val dicArrDirs = ArrayList<Dictionary>();
            val dicArrFiles = ArrayList<Dictionary>();
            for (dic in arrDic) {
                val type = dic.getItemType()
                if (Util.hasAllBits(type, fTypeMask_Play_Check)) {
                    if (Util.hasAllBits(type, fTypeMask_Dir)) {
                        dicArrDirs.add(dic);
                    } else if (Util.hasAllBits(type, fTypeMask_Song)) {
                        dicArrFiles.add(dic);
                    }
                }
            }

            val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "Play")
            json.put("Root", myPath);
            json.put("SubDir", optionPlaySubFolder)

            json.put("Dirs", JSONArray(dictGetStringList(dicArrDirs, "Path")))
            json.put("Files", JSONArray(dictGetStringList(dicArrFiles, "Path")))

            json
        };
        json.put("Where", where)
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success"))
                    Util.toast(
                        mainActivity as Context, parsingJsonObj.optString("msg", "Unknown error"),
                        Toast.LENGTH_LONG
                    )
            }

            override fun httpRequestError() {
                Util.toast(
                    mainActivity as Context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG
                )
            }
        });
    }

    private fun requestPlayAllSongs(where: Int) {
        // This is the same Play_Top test that isPlayableFromTopContextMenu applies with no checked
        // rows; without that bit, nothing is sent.
        if (!Util.hasAllBits(myType, fTypeMask_Play_Top)) {
            return;
        }
        val json = if (Util.hasAllBits(myType, fTypeMask_Pls)) {
            val json = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "Pls", "Play")
            json.put("Path", myPath);
            json
        } else if (Util.hasAllBits(myType, fTypeMask_Upnp)) {
            HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "Upnp", "Play").put("Items", getJSONArrayFromDictList(arrayList))
        } else {
            val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "Play")
            json.put("SubDir", optionPlaySubFolder)

            // The folder is played as a Dir of its parent. For example, "usb/Music/Album" gives
            // Root "usb/Music" and Dirs ["Album"], while "usb" gives Root "" and Dirs ["usb"].
            val indexOfLastSlash = myPath.lastIndexOf('/')
            var root: String
            var curFolder: String
            if (indexOfLastSlash < 0) {
                root = ""
                curFolder = myPath
            } else {
                root = myPath.substring(0, indexOfLastSlash)
                curFolder = myPath.substring(indexOfLastSlash + 1)
            }
            json.put("Root", root)
            json.put("Dirs", JSONArray(listOf(curFolder)))

            json
        };
        json.put("Where", where)
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success"))
                    Util.toast(
                        mainActivity as Context,
                        parsingJsonObj.optString("msg", "Unknown error"),
                        Toast.LENGTH_LONG
                    )
            }

            override fun httpRequestError() {
                Util.toast(
                    mainActivity as Context,
                    resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG
                )
            }
        });
    }

    /**
     * The folder info comes with the end of the device's task and is shown as the row's Bot lines.
     */
    fun requestDirInfo(pos: Int) {
        val dic = arrayList[pos]
        // The progress dialog is shown before the request starts, and the same instance goes to
        // the request listener, so the listener can drive it with the request's result.
        val progress = ProgressDialog(mainActivity as Context, DirInfoDialogListener(dic, this, pos))
        progress.show()
        val json = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "Info", "Folder")
        json.put("Path", "${myPath}/${dic.getString("Path")}");
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, DirInfoRequestListener(progress, this))
    }

    /**
     * Opens an info overlay for the row's song, addressed by its full path.
     */
    fun requestSongInfo(pos: Int) {
        val dic = arrayList[pos]
        val overlay = LayoutInflater.from(mainActivity as Context)
            .inflate(R.layout.overlay_info, getView()?.findViewById(
                R.id.overlayWindow), false) as OverlayInfoView;
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.addView(overlay)
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.VISIBLE
        // Closing hides the overlay window and removes all of its views, including any stacked
        // cover-art search. It reloads only when the overlay asks for it.
        overlay.setCloseHandler { reload_request : Boolean ->
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.GONE
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.removeAllViews()
            if (reload_request) {
                reload()
            }
        }
        // The info view is taken out of the window while the search overlay is shown;
        // doSearchCoverArtFromInfoView puts it back when a cover is confirmed.
        overlay.setCovarArtSearchRequestHandler { it, keyword, artist ->
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.removeView(it as View)
            doSearchCoverArtFromInfoView(it, keyword, artist)
        }

        overlay.startBrowserSong("${myPath}/${dic.getString("Path")}");
    }

    fun doDelete(pos: Int) {
        val list = ArrayList<Dictionary>(1)
        list.add(arrayList[pos])
        doDelete(list)
    }
    /**
     * The dialog only lists the rows' Paths under Top; the original dictionaries go to
     * requestDelete when the user applies.
     */
    fun doDelete(arrDic: ArrayList<Dictionary>) {
        val infos = ArrayList<Dictionary>(arrDic.size);
        for (dic in arrDic) {
            val m = Dictionary()
            m.addString("Top", dic.getString("Path"))
            infos.add(m)
        }

        val deleteDialog = DeleteDialog(mainActivity as Context, listing, infos, Dictionary(), null, null)
        deleteDialog.setApplyBtnClickListener {view ->
            requestDelete(arrDic)
        }
        deleteDialog.show()
    }

    fun doMove(pos: Int) {
        val list = ArrayList<Dictionary>(1)
        list.add(arrayList[pos])
        doMove(list)
    }

    /**
     * Opens a folder selector titled for Move. The selector is removed before the request. Null
     * info means the selector's own folder; otherwise the chosen row's Path is joined onto it.
     */
    fun doMove(arrDic: ArrayList<Dictionary>) {
        val fragment = newDirSelector(mainActivity, SelectorAction.MoveInto) {
            path: String, info: Dictionary? ->
            mainActivity.removeSelector()
            if (info == null) {
                requestMove(arrDic, path);
            } else {
                requestMove(arrDic, "${path}/${info.getString("Path")}")
            }
        }
        mainActivity.addAndShowFragment(fragment)
    }

    fun doCopy(pos: Int) {
        val list = ArrayList<Dictionary>(1)
        list.add(arrayList[pos])
        doCopy(list)
    }
    fun doCopy(arrDic: ArrayList<Dictionary>) {
        val fragment = newDirSelector(mainActivity, SelectorAction.CopyInto) {
                path: String, info: Dictionary? ->
            mainActivity.removeSelector()
            if (info == null) {
                requestCopy(arrDic, path)
            } else {
                requestCopy(arrDic, "${path}/${info.getString("Path")}")
            }
        }
        mainActivity.addAndShowFragment(fragment)
    }

    /**
     * Only the base name is edited, and the extension from the last dot is kept. For example,
     * "track.flac" shows "track", and typing "new" sends "new.flac". ".x" shows an empty name with
     * ext ".x".
     */
    internal fun doRename(pos: Int) {
        val dic = arrayList[pos]
        var filename = dic.getString("Path")
        var ext: String
        var i = filename.lastIndexOf('.');
        if (i >= 0) {
            ext = filename.substring(i)
            filename = filename.substring(0, i)
        } else {
            ext = ""
        }

        val inputDialog = SimpleInputDialog(
            mainActivity as Context,
            title = mainActivity.getResources().getString(R.string.Rename),
            defaultText = filename, labelText = null,
            applyBtnName = mainActivity.getResources().getString(R.string.Rename),
            cancelBtnName = null)
        inputDialog.setOnApplyBtnClickListener {
            val newName = (it as EditText).getText().toString()
            // A blank entry sends nothing.
            if (!newName.isBlank()) {
                requestRename(dic, newName + ext);
            }
        }
        inputDialog.show()
    }

    public fun requestDelete(arrDic: ArrayList<Dictionary>) {
        requestDeleteMoveCopy(arrDic, null, false)
    }
    public fun requestMove(arrDic: ArrayList<Dictionary>, dstPath: String) {
        requestDeleteMoveCopy(arrDic, dstPath, true)
    }
    public fun requestCopy(arrDic: ArrayList<Dictionary>, dstPath: String) {
        requestDeleteMoveCopy(arrDic, dstPath, false)
    }

    /**
     * Delete, move and copy all use the Browser Copy command, marked with Delete or Move. SrcPaths
     * holds the row names relative to SrcPath, which is myPath.
     */
    private fun requestDeleteMoveCopy(arrDic: ArrayList<Dictionary>, dstPath: String?, bMove: Boolean) {
        // A move or copy into the shown folder itself is skipped. A delete passes null, which
        // never equals myPath, so it always proceeds.
        if (myPath == dstPath) return;
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "Copy")
        if (dstPath == null) {
            json.put("Delete", true)
        } else {
            json.put("Overwrite", optionOverwrite)
            if (bMove) {
                json.put("Move", true)
            }
            json.put("DstPath", dstPath)
        }
        json.put("SrcPath", myPath)
        val arrStr = ArrayList<String>(arrDic.size)
        arrStr.addAll(dictGetStringList(arrDic, "Path"))

        json.put("SrcPaths", JSONArray(arrStr))
        // Deleting or moving changes the current folder's content: the listing reloads when the task ends
        val progress = ProgressDialog(mainActivity as Context, DeleteMoveCopyDialogListener(dstPath, bMove, this))
        progress.show()
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, DeleteMoveCopyRequestListener(progress, this))
    }

    /**
     * Src is the full path, while Dst is only the new file name. On success the folder reloads to
     * show the new name.
     */
    public fun requestRename(dic: Dictionary, name: String) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "Rename")
        json.put("Src", "${myPath}/${dic.getString("Path")}");
        json.put("Dst", name)

        HttpRequestPostJson.buildDefault(mainActivity as Context, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity as Context,
                        parsingJsonObj.optString("msg", "Unknown error"),
                        Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity as Context,
                    resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG)
            }
        });
    }

    /**
     * The dialog's two choices are passed straight through as Copy and Folder in requestImport.
     */
    public fun doImport(pathList: List<String>) {
        ImportDBDialog(mainActivity as Context, object : ImportDBDialogHandler {
            override fun onImport(bCopy: Boolean, bDirNameAsArtist: Boolean) {
                requestImport(pathList, bCopy, bDirNameAsArtist);
            }
        }). show()
    }
    /**
     * Paths are relative to Root, which is myPath; a progress dialog with no result listener
     * follows the task.
     */
    public fun requestImport(pathList: List<String>, bCopy: Boolean, bDirNameAsArtist: Boolean) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "Import")

        json.put("Root", myPath)
        json.put("Folder", bDirNameAsArtist)
        json.put("Copy", bCopy)
        json.put("Paths", JSONArray(pathList))

        val progress = ProgressDialog(mainActivity as Context, null)
        progress.show()
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, ImportRequestListener(progress, this));
    }

    /**
     * Lists eight audio formats; the chosen key is sent as Format.
     */
    public fun doConvert(pathList: List<String>) {
        SimpleSelectorDialog(
            requireContext(),
            listOf(
                MusicXDefs.AFormats.CAF.toPair(),
                MusicXDefs.AFormats.WAV.toPair(),
                MusicXDefs.AFormats.AIFF.toPair(),
                MusicXDefs.AFormats.FLAC.toPair(),
                MusicXDefs.AFormats.M4A.toPair(),
                MusicXDefs.AFormats.MP3.toPair(),
                MusicXDefs.AFormats.OGG.toPair(),
                MusicXDefs.AFormats.WMA.toPair()
            ),
            object : SimpleSelectorDialog.SelectionHandler {
                override fun onSelect(key: String) {
                    requestConvert(pathList, key)
                }
            }
        ).apply {
            setTitleText(requireContext().getString(R.string.Select_Audio_Format))
        }.show()
    }
    public fun requestConvert(pathList: List<String>, format: String) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "Convert")

        json.put("Root", myPath)
        json.put("Format", format)
        json.put("Paths", JSONArray(pathList))

        val progress = ProgressDialog(mainActivity as Context, null)
        progress.show()
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, ConvertRequestListener(progress, this));
    }

    public fun doReplayGain(pathList: List<String>) {
        requestReplayGain(pathList, false)
    }

    public fun doClearReplayGain(pathList: List<String>) {
        requestReplayGain(pathList, true)
    }

    /**
     * One command serves both items; the clear flag picks the Clear or Set sub-command.
     */
    public fun requestReplayGain(pathList: List<String>, clear: Boolean) {
        val cmd = if (clear) "Clear" else "Set"
        val json = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity as Context, "Browser", "ReplayGain", cmd)

        json.put("Root", myPath)
        json.put("Paths", JSONArray(pathList))

        val progress = ProgressDialog(
            mainActivity as Context,
            null)
        progress.show()
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, ReplayGainRequestListener(progress, this));
    }

    /**
     * The name field starts with the New_Folder string.
     */
    public fun doNewFolder() {
        val inputDialog = SimpleInputDialog(mainActivity as Context,
            title = mainActivity.getResources().getString(R.string.New_Folder),
            defaultText = mainActivity.getResources().getString(R.string.New_Folder),
            labelText = null,
            applyBtnName = mainActivity.getResources().getString(R.string.New_Folder),
            cancelBtnName = null)
        inputDialog.setOnApplyBtnClickListener {
            val newName = (it as EditText).getText().toString()
            if (!newName.isBlank()) {
                // The new folder's path is built by joining; at the root, where myPath is blank,
                // this gives "/name".
                requestNewFolder("$myPath/$newName");
            }
        }
        inputDialog.show()
    }
    public fun requestNewFolder(fullPath: String) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "CreateFolder")
        json.put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity as Context, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity as Context,
                        parsingJsonObj.optString("msg", "Unknown error"),
                        Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity as Context,
                    resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG)
            }
        });
    }

    /**
     * The row name is joined onto myPath. ScanMusicDbRequestListener receives the row's type along
     * with this fragment.
     */
    public fun doScanMusicDB(path: String, type: Int) {
        requestScanMusicDB("$myPath/$path", type)
    }
    public fun requestScanMusicDB(fullPath: String, type: Int) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "MusicDB", "ScanDB")
        json.put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity as Context, json, ScanMusicDbRequestListener(type, this));
    }
    public fun doRemoveFromDB(path: String) {
        requestRemoveFromDB("$myPath/$path")
    }
    public fun requestRemoveFromDB(fullPath: String) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "MusicDB", "RemoveDB")
        json.put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity as Context, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity as Context,
                        parsingJsonObj.optString("msg", "Unknown error"),
                        Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity as Context,
                    resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG)
            }
        });
    }

    /**
     * Mount and unmount share requestMount; success reloads the folder so the mounted image's
     * state shows.
     */
    public fun doMountIso(path: String) {
        requestMount("$myPath/$path", true)
    }
    public fun doUnmountIso(path: String) {
        requestMount("$myPath/$path", false)
    }
    public fun requestMount(fullPath: String, mount: Boolean) {
        val cmd = if (mount) "IsoMount" else "IsoUnMount"
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", cmd)
        json.put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity as Context, json, object : HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity as Context,
                        parsingJsonObj.optString("msg", "Unknown error"),
                        Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity as Context,
                    resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG)
            }
        });
    }


    /**
     * Returns a keyword and artist for the cover-art search. With no rows: the last path part and
     * the one before it, given at least three parts. For example, "hdd/Artist/Album" gives
     * ("Album", "Artist"). With rows: the first row's name up to its last dot and the folder name,
     * so "song.flac" gives ("song", "Album"). A name whose last dot is at index 0 or missing, and
     * a path with fewer than three parts, give an empty artist.
     */
    private fun getSearchKeywords(arrDic: ArrayList<Dictionary>): Pair<String, String> {
        val pathParts = myPath.split('/')
        if (arrDic.isEmpty()) {
            if (pathParts.size >= 3) {
                return Pair(pathParts[pathParts.size - 1], pathParts[pathParts.size - 2])
            } else {
                return Pair(pathParts[pathParts.size - 1], "")
            }
        }
        var dirName = arrDic[0].getString("Path")
        val i = dirName.lastIndexOf('.')
        if (i < 1) {
            return Pair(pathParts[pathParts.size - 1], "")
        } else {
            return Pair(dirName.substring(0, i), pathParts[pathParts.size - 1])
        }
    }

    public fun doSearchCoverArt(arrDic: ArrayList<Dictionary>) {
        val overlay = LayoutInflater.from(mainActivity as Context)
            .inflate(R.layout.overlay_searchcoverart, getView()?.findViewById(
                R.id.overlayWindow), false) as OverlaySearchCoverArt;
        // Keywords must be taken before the list is filled below, since an empty list selects the
        // folder-based keywords.
        val (searchText1, searchText2) = getSearchKeywords(arrDic)
        overlay.setSearchKeyword(searchText1)
        overlay.setSearchArtist(searchText2);
        overlay.setFromListing(listing)
        // With nothing selected, the cover applies to every row of the folder. The caller's list
        // is filled in place.
        if (arrDic.isEmpty()) {
            arrDic.addAll(arrayList)
        }
        overlay.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.GONE
                getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.removeAllViews()
                // With both URLs blank, the overlay only closes and no request is sent.
                if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                    requestSetCoverArt(imageUrl, thumbUrl, arrDic)
                }
            }
        });
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.addView(overlay)
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.VISIBLE
    }

    /**
     * Only song rows are passed to the info overlay. Closing it reloads only on request, as in
     * requestSongInfo.
     */
    public fun doOpenSetAlbum(arrDic: ArrayList<Dictionary>) {
        val overlay = LayoutInflater.from(mainActivity as Context)
            .inflate(R.layout.overlay_info, getView()?.findViewById(
                R.id.overlayWindow), false) as OverlayInfoView;
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.addView(overlay)
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.VISIBLE
        var files = ArrayList<Dictionary>()

        for (dic in arrDic) {
            if (isSongFile(dic.getItemType())) {
                files.add(dic)
            }
        }
        overlay.setCloseHandler { reload_request : Boolean ->
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.GONE
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.removeAllViews()
            if (reload_request) {
                reload()
            }
        }
        overlay.setCovarArtSearchRequestHandler { it, keyword, artist ->
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.removeView(it as View)
            doSearchCoverArtFromInfoView(it, keyword, artist)
        }

        overlay.startBrowserSetAlbum(myPath, dictGetStringList(files, "Path"))
    }

    /**
     * On confirm, the search overlay is swapped back for the info view, which gets the new thumb
     * and image only when one of them is non-blank.
     */
    private fun doSearchCoverArtFromInfoView(infoView: OverlayInfoView, keyword: String, artist: String) {
        val overlay = LayoutInflater.from(mainActivity as Context)
            .inflate(R.layout.overlay_searchcoverart, getView()?.findViewById(
                R.id.overlayWindow), false) as OverlaySearchCoverArt;
        overlay.setSearchKeyword(keyword)
        overlay.setSearchArtist(artist);
        overlay.setFromListing(listing)
        overlay.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.removeView(overlay)
                getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.addView(infoView)
                if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                    infoView.setNewCoverArt(thumbUrl, imageUrl);
                }
            }
        });
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.addView(overlay)
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.VISIBLE
    }


    /**
     * SongFiles are relative to Root. The cover URLs are nested under CoverArt, with the thumb
     * sent under the key ThumUrl. The folder reloads when the progress dialog reports completion.
     */
    public fun requestSetCoverArt(imageUrl: String, thumbUrl: String, arrDic: ArrayList<Dictionary>) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Browser", "SetArt")
        json.put("Root", myPath)
        json.put("SongFiles", JSONArray(dictGetStringList(arrDic, "Path")))
        val coverArt = JSONObject()
        coverArt.put("ImageUrl", imageUrl)
        coverArt.put("ThumUrl", thumbUrl)

        json.put("CoverArt", coverArt)
        val progress = ProgressDialog(mainActivity as Context, object : ProgressDialogResultListener {
            override fun onComplete(obj: JSONObject?) {
                reload() ;
            }
        }
        )
        progress.show()
        HttpRequestPostJson.buildDefault(mainActivity as Context, json, SetCoverArtRequestListener(progress, this))
    }

    /**
     * Asks for the saved share named by the row's Path. The response, minus success and msg,
     * becomes the prefilled form.
     */
    internal fun requestShareInfo(pos: Int) {
        val dic = arrayList[pos]
        val path = dic.getString("Path")

        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Smb", "Info")
        json.put("Name", path);

        val h = newHttpResultHandler { parsingJsonCmd: JSONObject ->
            parsingJsonCmd.remove("success")
            parsingJsonCmd.remove("msg")
            showShareInfo(parsingJsonCmd)
        }
        HttpRequestPostJson.buildLoadingNow(mainActivity as Context, json, h).start();
    }

    /**
     * Builds the share form; a null shareInfo gives empty fields for a new share.
     */
    private fun showShareInfo(shareInfo: JSONObject? = null) {
        val overlay = LayoutInflater.from(mainActivity as Context)
            .inflate(R.layout.overlay_form, getView()?.findViewById(
                R.id.overlayWindow), false) as OverlayFormView;

        // serverMap maps a server name to its IpAddr: the entry from shareInfo and the servers the
        // Server selector lists. Any other server name yields an empty path.
        val serverMap = HashMap<String, String>()
        // The Path field, which the Server and Share selectors rebuild from the server's address
        // and the share name (see showShareInfoOnPathUpdated)
        val pathHolder = kotlin.jvm.internal.Ref.ObjectRef<FormView.FormEntryHolder>()

        if (shareInfo != null) {
            // The saved share's own server is mapped first, so its Path can be rebuilt even before
            // the server list loads.
            serverMap.put(shareInfo.optString("Server"), shareInfo.optString("IpAddr"))
        }
        overlay.addCustomSelector(mainActivity.getString(R.string.Workgroup), "Workgroup",
            shareInfo?.optString("Workgroup") ?: "", false, { path, cb ->
                val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Smb", "Workgroup")
                HttpRequestPostJson.buildLoadingNow(mainActivity as Context, json, newHttpResultHandler(ShareInfoListListener { result: ArrayList<String> ->
                    cb(result)
                })).start();
            });
        // ShowShareInfoLoadServers fills the Server choices and gets serverMap; choosing a server
        // rebuilds Path together with the current share.
        overlay.addCustomSelector(mainActivity.getString(R.string.Server), "Server",
            shareInfo?.optString("Server") ?: "", false,
            ShowShareInfoLoadServers(overlay, this, serverMap), ShowShareInfoUpdatePathWithShare(overlay, serverMap, pathHolder));

        overlay.addTextInputNormal(mainActivity.getString(R.string.User_Name), "User",
            shareInfo?.optString("User") ?: "");
        overlay.addTextInputPassword(mainActivity.getString(R.string.Password), "Password",
            shareInfo?.optString("Password") ?: "");

        // Choosing a share rebuilds Path from the current server's address in serverMap.
        overlay.addCustomSelector(mainActivity.getString(R.string.Share), "Share",
            shareInfo?.optString("Share") ?: "", false,
            ShowShareInfoAddShare(overlay, serverMap, this), ShowShareInfoUpdatePathWithServer(overlay, serverMap, pathHolder));

        overlay.addTextInputNormal(mainActivity.getString(R.string.Nickname), "Nickname",
            shareInfo?.optString("Nickname") ?: "");

        // Builds the initial Path the same way as showShareInfoOnPathUpdated, but straight from
        // the saved IpAddr.
        val path = shareInfo?.optString("IpAddr") ?: ""
        val share = shareInfo?.optString("Share") ?: "";
        val fullPath = if (!path.isBlank()) "\\\\${path}\\${share}" else ""
        // pathHolder is assigned only here, so the selector callbacks that update the path must
        // not run before this line.
        pathHolder.element = overlay.addLabeledText(mainActivity.getString(R.string.Path), "Path",
            fullPath)


        overlay.setTitle(mainActivity.getString(R.string.Add_Share))
        // ShowShareInfoSaveShare receives the form, serverMap and the original shareInfo, which is
        // null for a new share.
        overlay.setApplyButton(mainActivity.getString(R.string.Add), ShowShareInfoSaveShare(overlay, serverMap, this, shareInfo))

        overlay.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.GONE
            getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.removeAllViews()
        }

        // Labels are aligned only after every field has been added, and then the overlay is shown.
        overlay.alignLabels()
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.addView(overlay)
        getView()?.findViewById<FrameLayout>(R.id.overlayWindow)?.visibility = View.VISIBLE
    }

    /**
     * Deletes a saved share after confirmation. The dialog lists the row by its Path key.
     */
    internal fun showDeleteConfirmDialog(pos: Int) {
        val deleteDialog = DeleteDialog(mainActivity as Context, listing, arrayListOf(arrayList[pos]), Dictionary(), "Path", null, null)
        deleteDialog.setApplyBtnClickListener { _ ->
            val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity as Context, "Smb", "Del")
            // The row is read again at click time by pos, so the name sent is whatever row holds
            // that position then. The folder reloads when the result arrives.
            json.put("Name", arrayList[pos].getString("Path"));

            val h = newHttpResultHandler { _: JSONObject -> reload() }

            HttpRequestPostJson.buildLoadingNow(mainActivity as Context, json, h).start();
        }
        deleteDialog.show()
    }
}
