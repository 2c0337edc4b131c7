package com.dalsanex.hideitprokey.filemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Browses external storage like FileManager (folders first, then files) and encrypts a tapped file
 * with the key typed above the list into "<name>.enc", or decrypts a ".enc" file back. An
 * encrypted file holds a random salt and IV, a check value derived from the key with them (so a
 * wrong key is refused before anything is written), then the AES data. The source file is deleted
 * only after success.
 */
public class EncFileManager extends LogoutActivity {
	private static final String EXT = ".enc";
	private static final int ITERATIONS = 10000;

	private File currentFolder;
	private ArrayList<MFile> files = new ArrayList<MFile>();
	private BaseAdapter adapter;
	private EditText key;
	private TextView empty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enc_filemanager);
		key = (EditText) findViewById(R.id.enter_key);
		empty = (TextView) findViewById(R.id.textView1);
		ListView lv = (ListView) findViewById(R.id.listView1);
		adapter = new BaseAdapter() {
			public int getCount() {
				return files.size();
			}

			public Object getItem(int position) {
				return files.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.encfilemanager_listview,
							parent, false);
				}
				MFile f = files.get(position);
				((TextView) convertView.findViewById(R.id.textView1)).setText(f.title);
				((TextView) convertView.findViewById(R.id.textView2)).setText(f.isFile ? Formatter
						.formatFileSize(EncFileManager.this, f.length) : "");
				((ImageView) convertView.findViewById(R.id.imageView1))
						.setImageResource(f.isFile ? f.icon : R.drawable.icon_folder);
				return convertView;
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				MFile f = files.get(position);
				if (!f.isFile) {
					load(new File(f.fullPath));
				} else if (key.getText().length() == 0) {
					showError(R.string.enter_key_here);
				} else {
					confirm(f);
				}
			}
		});
		load(Environment.getExternalStorageDirectory());
	}

	/** Lists folder, folders first and then files, each by name; false if it can't be read. */
	private boolean load(File folder) {
		File[] children = folder.listFiles();
		if (children == null) {
			showToast("Cannot read this folder");
			return false;
		}
		currentFolder = folder;
		children = FileUtils.Sort.sort(children, 0);
		files.clear();
		for (File f : children) {
			if (f.isDirectory()) {
				files.add(new MFile(f));
			}
		}
		for (File f : children) {
			if (!f.isDirectory()) {
				files.add(new MFile(f));
			}
		}
		adapter.notifyDataSetChanged();
		empty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
		setTitle(folder.getAbsolutePath());
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs to the parent folder while there is a readable one, as in FileManager.
		File parent = currentFolder.getParentFile();
		if (keyCode == KeyEvent.KEYCODE_BACK && parent != null && parent.canRead()
				&& load(parent)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void confirm(final MFile f) {
		final boolean encrypt = !f.title.endsWith(EXT);
		final String password = key.getText().toString();
		new AlertDialog.Builder(this)
				.setTitle(f.title)
				.setMessage(encrypt ? "Encrypt this file with the key?"
						: "Decrypt this file with the key?")
				.setPositiveButton(R.string.execute, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Crypt(encrypt, password).execute(new File(f.fullPath));
					}
				}).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private class Crypt extends AsyncTask<File, Void, Boolean> {
		private boolean encrypt;
		private String password;
		private ProgressDialog pDialog;

		Crypt(boolean encrypt, String password) {
			this.encrypt = encrypt;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(EncFileManager.this, null,
					getString(R.string.please_wait), true);
		}

		/** True when done, false for a wrong key, null on any other failure. */
		@Override
		protected Boolean doInBackground(File... params) {
			try {
				return encrypt ? encrypt(params[0], password) : decrypt(params[0], password);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pDialog.dismiss();
			if (result == null) {
				showError(R.string.error);
			} else if (!result) {
				showError(R.string.wrong_key);
			} else {
				showSuccess(encrypt ? "File encrypted" : "File decrypted");
			}
			load(currentFolder);
		}
	}

	/** Writes salt (16 bytes), IV (16), check value (16) and the AES data to "<src>.enc". */
	static boolean encrypt(File src, String password) throws Exception {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16], iv = new byte[16];
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] keys = deriveKeys(password, salt);
		InputStream in = new FileInputStream(src);
		File dst = FileUtils.IO.newFileName(new File(src.getPath() + EXT));
		OutputStream out = new FileOutputStream(dst);
		out.write(salt);
		out.write(iv);
		out.write(keys, 32, 16);
		return copy(in, new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, keys, iv)), src,
				dst);
	}

	/** Restores "<name>.enc" to "<name>"; false, with nothing written, when the key is wrong. */
	static boolean decrypt(File src, String password) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(src));
		byte[] salt = new byte[16], iv = new byte[16], check = new byte[16];
		in.readFully(salt);
		in.readFully(iv);
		in.readFully(check);
		byte[] keys = deriveKeys(password, salt);
		if (!MessageDigest.isEqual(check, Arrays.copyOfRange(keys, 32, 48))) {
			in.close();
			return false;
		}
		String name = src.getPath();
		File dst = FileUtils.IO.newFileName(new File(name.substring(0,
				name.length() - EXT.length())));
		return copy(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, keys, iv)),
				new FileOutputStream(dst), src, dst);
	}

	/** 48 bytes from the password: a 256-bit AES key, then the 16-byte check value. */
	private static byte[] deriveKeys(String password, byte[] salt) throws Exception {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 48 * 8))
				.getEncoded();
	}

	private static Cipher cipher(int mode, byte[] keys, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(iv));
		return c;
	}

	/** Copies in to out, then deletes src. On failure the unfinished dst goes and src stays. */
	private static boolean copy(InputStream in, OutputStream out, File src, File dst)
			throws IOException {
		try {
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			dst.delete();
			throw e;
		}
		return src.delete();
	}
}
