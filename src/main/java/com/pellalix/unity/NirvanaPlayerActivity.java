/*
 * Acts as a loading screen that makes sure a native library bundle matching the bundled base
 * version sits in a local directory before unityPlayerActivity starts. onCreate reads the CDN list
 * and version and checks cached files against an MD5 manifest with isCacheValid. It always puts
 * that directory first on the class loader's native library search path. When the check fails,
 * tryDownload fetches a zip from each CDN in turn, and onDownloadResult either unzips it and
 * starts the game or moves on to the next CDN. A static reference stops a second instance from
 * running the same work.
 */
package com.pellalix.unity;

import loader.support.LoaderUtils;
import loader.support.ReflectUtils;
import loader.support.ZipDownloader;
import loader.support.res.ResourceIds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.loadunity.ui.weight.TextProgressBar;
import com.pellalix.android.ActivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NirvanaPlayerActivity extends Activity {

    /**
     * Set in onCreate and cleared in startGame and onDestroy. Any other instance created while it
     * is set finishes immediately.
     */
    private static Activity currentActivity = null;
    private TextProgressBar progressBar;
    private String archiveName;
    private String baseVersion;
    /**
     * Absolute path of the native library directory, published for other classes once onCreate has
     * resolved it.
     */
    public static String osDirPath;
    /**
     * msg.obj must hold a boxed Integer, or the cast throws. The handler is created when the
     * activity is built, so updates land on that thread.
     */
    private Handler progressHandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int progress = (int) msg.obj;

            if(progressBar!=null){progressBar.setProgress(progress);}
        }
    };
    /**
     * For a base version V the name is os-arm64-V.zip. It is null when the version asset cannot be
     * read, which makes onCreate skip loading.
     */
    private String getArchiveName(){
        String osVersion = getBaseVersion();
        if (osVersion!=null) {
            return "os-arm64-"+osVersion+".zip";
        }
        return null;
    }
    /**
     * Returns null for a missing path, a directory or any read error. The hex is unsigned and has
     * no leading zeros, so a digest starting with 0f gives 31 characters; isCacheValid compares
     * values numerically, which tolerates this.
     */
    private static String computeMd5(File file) {
        if (!file.isFile()) {
            return null;
        }
        int len;
        byte[] buffer = new byte[1024];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return new BigInteger(1, digest.digest()).toString(16);
    }
    /**
     * A non-null value is cached after the first read. A null result is looked up again on the
     * next call.
     */
    private String getBaseVersion(){
        if (baseVersion ==null){
            baseVersion = LoaderUtils.readAssetText("bin/unityBaseVer.txt",null);
        }
        return baseVersion;
    }
    // 把 so 目录插到 ClassLoader 的 native 库搜索路径最前面
    private static void addNativeLibraryDir(ClassLoader classLoader, File file)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Reaches the loader's internal path list by reflection. Any missing field or method
        // throws, and onCreate only logs the failure.
        Field pathListField = ReflectUtils.findField(classLoader, "pathList");
        Object dexPathList = pathListField.get(classLoader);

        Field nativeLibraryDirectoriesField = ReflectUtils.findField(dexPathList, "nativeLibraryDirectories");
        List<File> nativeLibraryDirectories = (List<File>) nativeLibraryDirectoriesField.get(dexPathList);
        if (nativeLibraryDirectories == null) {
            nativeLibraryDirectories = new ArrayList<>(2);
        }
        // An existing entry for the same directory is removed first, so the directory appears
        // once, at index 0.
        for (File nativeLibraryDirectory : nativeLibraryDirectories) {
            if (file.equals(nativeLibraryDirectory)) {
                nativeLibraryDirectories.remove(nativeLibraryDirectory);
                break;
            }
        }
        nativeLibraryDirectories.add(0, file);

        Field systemNativeLibraryDirectoriesField =
                ReflectUtils.findField(dexPathList, "systemNativeLibraryDirectories");
        List<File> systemNativeLibraryDirectories =
                (List<File>) systemNativeLibraryDirectoriesField.get(dexPathList);
        if (systemNativeLibraryDirectories == null) {
            systemNativeLibraryDirectories = new ArrayList<>(2);
        }

        // The combined list puts app directories before system ones. Because the new directory
        // leads it, its libraries are found first.
        List<File> allNativeLibraryDirectories =
                new ArrayList<>(nativeLibraryDirectories.size()
                        + systemNativeLibraryDirectories.size() + 1);
        allNativeLibraryDirectories.addAll(nativeLibraryDirectories);
        allNativeLibraryDirectories.addAll(systemNativeLibraryDirectories);

        // makePathElements builds the element array from the combined list, and writing it to
        // nativeLibraryPathElements is what changes the lookup.
        Method makeElements =
                ReflectUtils.findMethod(dexPathList, "makePathElements", List.class);
        Object[] elements =
                (Object[]) makeElements.invoke(dexPathList, allNativeLibraryDirectories);

        Field nativeLibraryPathElementsField =
                ReflectUtils.findField(dexPathList, "nativeLibraryPathElements");
        nativeLibraryPathElementsField.set(dexPathList, elements);
    }
    private void setProgressText(String str){
        if (progressBar!=null){
            progressBar.setText(str);
        }
    }
    /**
     * Valid only when the directory exists, soConfig is non-empty JSON, soBaseVer equals the
     * bundled base version, and every listed file exists with the listed MD5. Any read, parse or
     * hash failure counts as invalid and leads to a download.
     */
    private boolean isCacheValid(File baseDir){
      if(baseDir.exists()){
          String md5Config = LoaderUtils.readFileText(baseDir.getAbsolutePath()+ File.separator+"soConfig","");
          if (md5Config.equals("")){
              return false;
          }
          String baseVer = LoaderUtils.readFileText(baseDir.getAbsolutePath()+File.separator+"soBaseVer","");
          if (baseVer.equals("") || !baseVer.equals(getBaseVersion())){
              Log.i("unity", baseVer+"!="+getBaseVersion());
              return false;
          }
          try {
              JSONObject kvs = new JSONObject(md5Config);
              Iterator<String> keys = kvs.keys();
              while(keys.hasNext()){
                  String k = keys.next();
                  String v = kvs.getString(k);
                  try {
                      File file = new File(baseDir,k);
                      if (!file.exists()){
                          return false;
                      }
                      String md5 = computeMd5(file);
                      // Compared as numbers, so hex case and leading zeros do not matter. A null
                      // digest makes BigInteger throw, and the catch treats that as invalid.
                      if (!new BigInteger(md5, 16).equals(new BigInteger(v, 16))){
                          return false;
                      }
                  }catch (Exception e) {
                      e.printStackTrace();
                      return false;
                  }
              }
          }catch (JSONException e) {
              e.printStackTrace();
              return false;
          }
          return true;
      }
      return false;
    }
    /**
     * On code 200 the zip at zipSaveDir is unzipped into baseDir, soBaseVer is written so the next
     * check can pass, and the zip is deleted. Any other code tries the next CDN. With three CDNs,
     * a failure at index 2 shows the downloader's message.
     */
    private void onDownloadResult(String baseDir,int index,String[] cdnList,String archiveName,int code,String message,String zipSaveDir){
        if (code==200) {
            if (LoaderUtils.unzip(zipSaveDir, baseDir)) {
                startGame();
                LoaderUtils.writeFileText(baseDir + File.separator + "soBaseVer", getBaseVersion());
                LoaderUtils.deleteFile(zipSaveDir);
                return;
            } else {
                setProgressText("资源解压失败");
            }
        }else{
            int nextIndex = index+1;
            if (nextIndex>=cdnList.length){
                setProgressText(message);
            }else{
                tryDownload(cdnList,archiveName,baseDir,nextIndex);
            }
        }
    }
    private void tryDownload(String[] cdnList,String archiveName,String baseDir,int index){
        if (index>= cdnList.length){
            return;
        }
        // The millisecond timestamp makes each request URL unique, so a cached older zip is not
        // returned.
        String downloadUrl = String.format("%s/%s?t=%s",cdnList[index],archiveName,System.currentTimeMillis());
        Log.i("unity",downloadUrl);
        // The callback carries the index and the list, so onDownloadResult retries from the next
        // CDN without shared state.
        ZipDownloader downloader = new ZipDownloader(downloadUrl,baseDir,progressHandler, (code, message, zipSaveDir)-> onDownloadResult(baseDir,index,cdnList,archiveName,code,message,zipSaveDir));
        downloader.start();
    }
    /**
     * Clearing the static before finishing lets a later instance run the loading flow again
     * instead of closing itself.
     */
    public void startGame() {
        Intent intent = new Intent(this, unityPlayerActivity.class);
        startActivity(intent);
        currentActivity = null;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LoaderUtils.init(this);

        if (currentActivity != null && !currentActivity.equals(this)) {
            this.finish();
            return;
        }
        currentActivity = this;
        String baseDownLoadUrl = LoaderUtils.getConfigValue("unity_cdn_url", null);
        archiveName = getArchiveName();
        // Without a CDN setting or a readable base version, nothing is checked or downloaded and
        // the game starts at once.
        if (baseDownLoadUrl==null || archiveName==null){
            startGame();
            return;
        }
        ActivityManager.setActivity(this);
        ActivityManager.setContext(getBaseContext());

        // The loading view is optional. Without it there is no progress bar, and text and progress
        // updates are skipped.
        int viewID = ResourceIds.getLayoutId("unity_loading_view");
        if (viewID>0){
            View  loadingView = LayoutInflater.from(currentActivity).inflate(viewID, null);
            setContentView(loadingView);
            // A missing or undecodable background image is ignored, and the layout's own
            // background stays.
            try (InputStream in = ActivityManager.getActivity().getAssets().open("AgentAssets/loading_bg.png")) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap!=null){
                    loadingView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } catch (Exception e) {}

            progressBar = findViewById(ResourceIds.getId("unity_loading_view_tpb"));
            progressBar.setProgress(0);
            setProgressText("正在加载资源（首次加载请耐心等待）");
        }
        File baseDir = LoaderUtils.getOsDir();
        boolean downloadFlag = ! isCacheValid(baseDir);
        Log.i("unity","checkLegality: "+!downloadFlag);
        Log.i("unity", getApplicationInfo().nativeLibraryDir);
        // Published and added to the search path before any download, so libraries unzipped later
        // into this directory are found.
        osDirPath = baseDir.getAbsolutePath();
        ClassLoader classLoader = getClassLoader();
        try {
            addNativeLibraryDir(classLoader, baseDir);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        if (downloadFlag){
            // A non-null string always splits into at least one entry, and a value like a,b gives
            // two CDNs tried in order.
            String[] cdnList = baseDownLoadUrl.split(",");
            if (cdnList.length>0){
                tryDownload(cdnList,archiveName,osDirPath,0);
                return;
            }
        }
        startGame();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentActivity == this) currentActivity = null;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, is consumed, so keys cannot dismiss the loading screen.
        return true;
    }
}
