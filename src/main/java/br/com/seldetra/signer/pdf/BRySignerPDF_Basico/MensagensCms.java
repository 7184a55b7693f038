/*
 * Supplies one lazily created CMS message bundle that falls back to the general Mensagens instance
 * whenever a key is missing from its own bundle.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.util.Mensagens;

import java.util.Locale;

public final class MensagensCms extends Mensagens{
	private static Mensagens cmsMessages;
	private static Mensagens fallbackMessages;
	private MensagensCms(String bundleName, Locale localeTmp){
		super(bundleName, localeTmp);
	}
	
	/**
	 * Synchronized so that the first call creates both bundles exactly once; fallbackMessages is
	 * set only here, so the getString overrides depend on this method having run first.
	 */
	public static synchronized Mensagens getCmsMessages(){
		if(cmsMessages == null){
			cmsMessages = new MensagensCms("br.com.seldetra.signer.cms.bundle", LOCALE_PADRAO);
			fallbackMessages = Mensagens.getInstance();
		}
		return MensagensCms.cmsMessages;
	}

	@Override
	public final String getString(String key) {
		String value = super.getString(key);
		// The base lookup answering with the key itself is taken to mean the key was not found.
		if(value.equals(key)){
			value = MensagensCms.fallbackMessages.getString(key);
		}
		return value;
	}

	@Override
	public final String getString(String key, Object... params) {
		String value = super.getString(key, params);
		if(value.equals(key)){
			value = MensagensCms.fallbackMessages.getString(key, params);
		}
		return value;
	}
}
