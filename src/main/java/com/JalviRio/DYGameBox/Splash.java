/*
 * Shows a splash screen while a worker thread prepares game files in a folder on external storage,
 * then starts the game activity. The worker compares the version number stored in ver.dat there
 * with the bundled asset of the same name. If the stored one is older or missing, it copies every
 * asset, unpacks the .zip ones, and joins split files listed in recoders.dat. The worker writes
 * progress text into fields and posts mUpdateResults through a Handler, so the widgets are changed
 * only on the UI thread. CopyAssets must set fileCount before its first post, because the first
 * updateUI sets the bar's maximum from it.
 */
package com.JalviRio.DYGameBox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Splash extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);

		imageView = (ImageView) this.findViewById(R.id.img1);
		textview = (TextView) this.findViewById(R.id.textView1);
		textprocLable = (TextView) this.findViewById(R.id.textView);
		myProgressBar = (ProgressBar) findViewById(R.id.procbar);
		firstUpdate = 1;
		// File work runs on this thread, not the UI thread; every widget change goes through
		// cwjHandler.
		Thread splashTimer = new Thread() {
			@Override
			public void run() {
				try {
					// folderPath must be set here before combineToFiles runs, because that method
					// reads it.
					folderPath = mkdir(SDCardFolder);
					// isUpToDate(...) is true when the stored version is at least the bundled one.
					// In that case all copying is skipped.
					if (!isUpToDate(folderPath)) {
						try {
							// The three-second wait happens only when files must be copied; an
							// up-to-date install goes straight to the game.
							Thread.sleep(3000);
							CopyAssets(folderPath);
							// isNew is whatever CopyAssets left; with no stored ver.dat it keeps
							// its initial value of true.
							if (isNew) {
								combineToFiles();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				} catch (Exception ex) {
					Log.e("Splash", String.valueOf(ex.getMessage()));
				} finally {
					// The game starts and the splash closes even when preparing threw.
					startActivity(new Intent("android.intent.action.DYGameBox"));
					finish();
				}
			}
		};
		splashTimer.start();

	}

	@Override
	protected void onPause() {
		super.onPause();
		m_bPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_bPaused = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key goes to the superclass first, and every key is then reported as handled.
		super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			m_bSplashActive = false;
			break;
		}
		return true;
	}

	private boolean m_bPaused = false;
	private boolean m_bSplashActive = true;
	private ProgressBar myProgressBar;
	/**
	 * Shared 5 KB copy buffer for combineFiles; the field current holds the byte count of its
	 * latest read.
	 */
	private byte buffer[] = new byte[1024 * 5];
	private String configFile = "/recoders.dat";
	private String SDCardFolder = "DYGameBox";
	private String ver = "/ver.dat";
	private String folderPath;
	private int current;
	private String process;
	TextView textprocLable;
	TextView textview;
	private String procLable;
	private String processFile;
	ImageView imageView;
	boolean isNew = true;
	private int fileCount;
	private int firstUpdate;

	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from the
	 * worker run there.
	 */
	final Handler cwjHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			updateUI();
		}
	};

	private void updateUI() {

		// Only the first post configures the bar. With 10 assets the maximum is 10 + 40 = 50, and
		// each later post adds one step.
		if (firstUpdate == 1) {
			myProgressBar.setIndeterminate(false);
			myProgressBar.setVisibility(View.VISIBLE);
			textview.setVisibility(View.VISIBLE);// 可见
			myProgressBar.setMax(fileCount + 40);
			myProgressBar.setProgress(0);
			firstUpdate = 0;
		}
		// The worker may overwrite these fields before a post runs, so the text shows the latest
		// values while the bar still advances once per post.
		textprocLable.setText(procLable);
		textview.setText(process + processFile);
		myProgressBar.incrementProgressBy(1);
	}

	/**
	 * Reads recoders.dat as a count N, then N records of a target name, a part count k and k part
	 * names; for example "1", "font.zip", "2", "a.p1", "a.p2" rebuilds font.zip from two parts.
	 */
	public void combineToFiles() throws IOException {
		String Filename;
		String FileCount;
		String splitCount;
		File f = new File(folderPath + configFile);
		f.setReadOnly();
		// With no recoders.dat, nothing is joined and the method returns quietly.
		if (f.exists()) {
			FileReader fr = new FileReader(folderPath + configFile);
			BufferedReader br = new BufferedReader(fr);
			FileCount = br.readLine();
			for (int j = 0; j < Integer.parseInt(FileCount); j++) {
				Filename = br.readLine();
				File fExists = new File(folderPath + "/" + Filename);
				if (fExists.exists()) {
					// An old copy of the target is removed so combineFiles rebuilds it from the
					// parts.
					fExists.delete();
				}
				splitCount = br.readLine();
				String partFile[] = new String[Integer.parseInt(splitCount)];
				for (int i = 0; i < Integer.parseInt(splitCount); i++) {
					partFile[i] = br.readLine();
				}
				try {
					combineFiles(Filename, partFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			br.close();
		}
	}

	private void CopyAssets(String path) throws NumberFormatException,
			IOException {
		AssetManager assetManager = getAssets();
		String[] files = null;
		double oldVer = 0.0;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		File verFile = new File(path + ver);
		// isNew changes only when a stored version exists; otherwise the missing file alone forces
		// a full copy.
		if (verFile.exists()) {
			try {
				FileReader fr = new FileReader(verFile);
				BufferedReader br = new BufferedReader(fr);
				oldVer = Float.parseFloat(br.readLine());
				br.close();
				fr.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			InputStream newin = assetManager.open("ver.dat");
			byte[] byver = new byte[32];
			// Bytes past the end of the asset stay zero; parseFloat trims characters up to a
			// space, so a short value such as "1.2" still parses.
			newin.read(byver);
			double newVer = Float.parseFloat(new String(byver));
			newin.close();
			isNew = newVer > oldVer ? true : false;

		}
		if (isNew || !verFile.exists()) {
			procLable = "第一次启动时间较长请稍等";
			// fileCount is set before the first post so updateUI can size the bar.
			fileCount = files.length;
			// ver.dat is itself an asset, so this loop also overwrites the stored version and the
			// next launch counts as up to date.
			for (int i = 0; i < files.length; i++) {
				process = "初始化资源文件。。";
				// For example, i = 12 shows "Resource0012".
				processFile = "Resource00" + i;
				cwjHandler.post(mUpdateResults);
				try {
					InputStream in = assetManager.open(files[i]);
					File file = new File(path + "/" + files[i]);
					file.delete();
					OutputStream out = new FileOutputStream(path + "/"
							+ files[i]);
					try {
						copyFile(in, out);
						out.flush();
					} finally {
						in.close();
						out.close();
					}
					// Only the last four characters are compared; names of four characters or
					// fewer are compared whole. A .zip is unpacked into the same folder, then its
					// copy is deleted.
					String strTemp = ((files[i] != null && files[i].length() > 4)) ? files[i]
							.substring(files[i].length() - 4) : files[i];
					if (strTemp.equalsIgnoreCase(".zip")) {
						ZipDecrypt.UnZip(path + "/" + files[i], path);
						file.delete();
					}
				} catch (Exception e) {
					// A failure on one asset is logged, and copying continues with the next.
					Log.v("Copy-failed", String.valueOf(e.getMessage()));
				}
			}
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024 * 5];
		int read;
		// Copies until end of stream; the caller closes both streams.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Creates only the last folder level and returns the path whether or not creation succeeded.
	 */
	public String mkdir(String folder) {
		File sdCard = Environment.getExternalStorageDirectory();
		String rootPath = sdCard.getPath() + "/" + folder;
		File file = new File(rootPath);
		if (!file.exists()) {
			file.mkdir();
		}
		return rootPath;
	}

	public boolean isExistsFile(String FileName) {
		File sdCard = Environment.getExternalStorageDirectory();
		// The name is resolved against the storage root, not the game folder.
		String rootPath = sdCard.getPath() + "/" + FileName;
		File file = new File(rootPath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Missing ver.dat gives false, which makes the caller copy everything. True means no update,
	 * the opposite of the isNew field.
	 */
	public boolean isUpToDate(String path) throws NumberFormatException, IOException {
		float oldVer = 0.0f;
		File verFile = new File(path + ver);
		boolean result = false;
		if (verFile.exists()) {
			try {
				FileReader fr = new FileReader(verFile);
				BufferedReader br = new BufferedReader(fr);
				oldVer = Float.parseFloat(br.readLine());
				br.close();
				fr.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			InputStream newin = getAssets().open("ver.dat");
			byte[] byver = new byte[32];
			newin.read(byver);
			float newVer = Float.parseFloat(new String(byver));
			newin.close();
			// Equal versions count as up to date. Versions compare as numbers, so "1.10" (1.1) is
			// older than "1.9".
			result = oldVer >= newVer ? true : false;
		} else {
			result = false;
		}
		return result;

	}

	public void combineFiles(String Filename, String... args)
			throws IOException {
		if (args.length > 0) {
			File sdCard = Environment.getExternalStorageDirectory();
			String zipPath = sdCard.getPath() + "/" + SDCardFolder;
			String rootPath = sdCard.getPath() + "/" + SDCardFolder + "/"
					+ Filename;
			File[] partFiles = new File[args.length];
			File file = new File(rootPath);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			int i = 0;
			while (i < args.length) {
				process = "初始化字体文件。。";
				processFile = "FontResource00" + i;
				cwjHandler.post(mUpdateResults);
				// The varargs array is rewritten in place with full paths, one progress step being
				// posted per part.
				args[i] = sdCard.getPath() + "/" + SDCardFolder + "/" + args[i];
				partFiles[i] = new File(args[i]);
				i++;
			}

			if (file.exists() && file.length() != 0) {
				return;
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				i = 0;
				while (i < partFiles.length) {
					FileInputStream fis = new FileInputStream(partFiles[i]);
					try {
						// Parts are appended in array order, and each part file is deleted once it
						// has been copied.
						while ((current = fis.read(buffer, 0, buffer.length)) != -1) {
							fos.write(buffer, 0, current);
							fos.flush();
						}
					} finally {
						fis.close();
					}
					partFiles[i].delete();
					i++;
				}
			} finally {
				fos.close();
			}
			// Any target name containing "zip" anywhere is unpacked into the game folder, and the
			// joined archive is then deleted.
			if (Filename.lastIndexOf("zip") != -1) {
				process = "初始化游戏资源文件。。";
				processFile = "GameResource000";
				cwjHandler.post(mUpdateResults);
				ZipDecrypt.UnZip(rootPath, zipPath);
				file.delete();
			}
		}
	}
}
