package de.zenlatro.core.appengine;

import de.zenlatro.core.helper.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * Eine App-Datei (*.xsapp, Properties-XML: name, version, programmversion, inhalt, signatur).
 * Die Signatur wird mit dem öffentlichen Schlüssel des Herstellers (Ressource
 * key/zenlatro_app.pub) geprüft; ohne ihn ist keine Signatur gültig.
 */
public class ZenlatroAppParam
{
	final Properties m_app;

	ZenlatroAppParam(Properties app) {
		m_app = app;
	}

	/**
	 * mit_inhalt: false liest nur die Kopfdaten.
	 */
	public static ZenlatroAppParam LoadFromXml(File datei, boolean mit_inhalt) throws IOException {
		Properties app = new Properties();
		try (InputStream in = new FileInputStream(datei)) {
			app.loadFromXML(in);
		}
		// After a header-only load, GetInhalt returns "" and CheckSignatur checks that empty text.
		if (!mit_inhalt) app.remove("inhalt");
		return new ZenlatroAppParam(app);
	}

	public String GetName() {
		return m_app.getProperty("name", "");
	}

	public int GetVersion() {
		return StringHelper.IntExt(m_app.getProperty("version", ""));
	}

	public String GetInhalt() {
		return m_app.getProperty("inhalt", "");
	}

	/**
	 * true, wenn die App mit dieser Programmversion läuft.
	 */
	public boolean CheckVersion(int program_version) {
		// A missing programmversion counts as 0, so the app passes for every version of 0 or more.
		return StringHelper.IntExt(m_app.getProperty("programmversion", "")) <= program_version;
	}

	public boolean CheckSignatur() {
		try (InputStream key = ZenlatroAppParam.class.getResourceAsStream("/key/zenlatro_app.pub")) {
			// Without the bundled key, no signature is ever valid.
			if (key == null) return false;
			PublicKey public_key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.readAllBytes()));
			Signature signatur = Signature.getInstance("SHA256withRSA");
			signatur.initVerify(public_key);
			// Only inhalt, as UTF-8, is signed; name and versions are not covered.
			signatur.update(GetInhalt().getBytes(StandardCharsets.UTF_8));
			return signatur.verify(Base64.getDecoder().decode(m_app.getProperty("signatur", "")));
		} catch (Exception e) {
			// Any failure counts as an invalid signature, including a bad key, bad Base64 or a
			// missing signatur.
			return false;
		}
	}
}
