/*
 * Implements a CertStoreSpi whose two engine methods ask native code for the raw encoded
 * certificates or CRLs of one store. The store name is fixed by each subclass at construction.
 * Each encoded entry is parsed through an X.509 CertificateFactory and gathered into a Vector. The
 * factory comes from the BC provider if one was registered when the instance was built, and from
 * the default provider chain otherwise. Both engine methods are synchronized on the instance, so
 * calls on one store run one at a time.
 */
package br.com.seldetra.jce.provider.ms.certStore;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.MensagensBundle;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSCertStore;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;
import java.util.logging.Logger;

abstract class MSCertStoreJNIAbstract
extends CertStoreSpi
{
    private static Logger log = Logger.getLogger(MSCertStoreJNIAbstract.class.getName());
	private static MensagensBundle messages = MensagensBundle.getInstancia();

	/**
	 * Passed to both native fetches on every call. Only the protected constructor sets it, so each
	 * instance stays bound to one store.
	 */
	private String storeName = null;

    /**
     * Decided once in the constructor, so a provider named BC added later is not noticed. If it is
     * removed later, getCertificateFactory throws NoSuchProviderException, which the engine
     * methods then wrap or skip.
     */
    private boolean bouncyCastleAvailable;
		
	/**
	 * Returns every stored certificate when selector is null, otherwise only those it matches. A
	 * null array from native code gives an empty Vector. A native failure reaches the caller
	 * unwrapped because the fetch sits outside the try.
	 */
	public synchronized Collection<? extends Certificate> 
	engineGetCertificates(CertSelector selector) 
	throws CertStoreException 
	{
		Vector<Certificate> cercs = new Vector<Certificate>();
		byte[][] listaCercs = null;
			
		listaCercs = this.getTodosCertificados(this.storeName);
		if(listaCercs == null)
		{
			return cercs;
		}
		
		try
		{
			int tamanhoEspacoCercs = listaCercs.length;
			// Without a selector, one undecodable entry aborts the whole call. For example, three
			// entries with the second corrupt raise ExcecaoJCEMSKSCertStore and return nothing.
			if(selector==null)
			{
				ByteArrayInputStream in = null;
				for(int i = 0; i < tamanhoEspacoCercs; i++) 
				{
					in = new ByteArrayInputStream(listaCercs[i]);
					// Each entry triggers a fresh factory lookup through getCertificateFactory.
					cercs.addElement(this.getCertificateFactory().generateCertificate(in));
					in.close();
				}
			}
			else
			{
				ByteArrayInputStream in = null;
				X509Certificate cert = null;
				for(int i = 0; i < tamanhoEspacoCercs; i++) 
				{
					// With a selector, each entry is handled on its own. A parse error, a result
					// that fails the X509Certificate cast, or an exception from match skips only
					// that entry. So the same three entries yield at most two certificates.
					try
					{
						in = new ByteArrayInputStream(listaCercs[i]);
						cert = (X509Certificate)this.getCertificateFactory().generateCertificate(in);
						in.close();
						if(selector.match(cert))
						{
							cercs.addElement(cert);
						}
					}
					catch (Exception e)
					{
						continue;
					}
				}
			}
			return cercs;
		}
		catch (Exception e)
		{
			throw new ExcecaoJCEMSKSCertStore(messages.formatarMensagem(
				"certStore.getCertificados.erro.limitacaoDoProvider",
				e.getMessage()),
				"certStore.getCertificados.erro.limitacaoDoProvider",
				e);
		}
	}
	
	private native byte[][] getTodosCertificados(
		String conteudoLocalArmazenado)
	throws ExcecaoJCEMSKSCertStore;
	
	/**
	 * Mirrors engineGetCertificates for CRLs, with the same null, selector and failure rules. Here
	 * the return sits after the try rather than inside it, which gives the same result.
	 */
	public synchronized Collection<? extends CRL> 
	engineGetCRLs(
		final CRLSelector selector)
	throws CertStoreException 
	{
		Vector<CRL> crls = new Vector<CRL>();
		byte[][] listaCrls = null;
		
		listaCrls = this.getTodasLCRs(this.storeName);
		if(listaCrls == null)
		{
			return crls;
		}
		
		try
		{
			int tamanhoEspacoCrls = listaCrls.length;
			if(selector==null)
			{
				ByteArrayInputStream in = null;
				for(int i = 0; i < tamanhoEspacoCrls; i++) 
				{
					in = new ByteArrayInputStream(listaCrls[i]);
					crls.addElement(this.getCertificateFactory().generateCRL(in));
					in.close();
				}
			}
			else
			{
				ByteArrayInputStream in = null;
				X509CRL crl = null;
				for(int i = 0; i < tamanhoEspacoCrls; i++) 
				{
					try
					{
						in = new ByteArrayInputStream(listaCrls[i]);
						crl = (X509CRL)this.getCertificateFactory().generateCRL(in);
						in.close();
						if(selector.match(crl))
						{
							crls.addElement(crl);
						}
					}
					catch (Exception e)
					{
						continue;
					}
				}
			}
		}
		catch (Exception e) 
		{
			throw new ExcecaoJCEMSKSCertStore(messages.formatarMensagem(
				"certStore.getLCRs.erro.naoPodeCriarInstanciaX509LC",
				e.getMessage()),
				"certStore.getLCRs.erro.naoPodeCriarInstanciaX509LC",
				e);
		}
		
		return crls;
	}
	
	private native byte[][] getTodasLCRs(
		String conteudoLocalArmazenado)
	throws ExcecaoJCEMSKSCertStore;
	
	@SuppressWarnings("unused")
    private MSCertStoreJNIAbstract()
	throws InvalidAlgorithmParameterException
	{
		super(null);
	}
	
	protected MSCertStoreJNIAbstract(
		String conteudoLocalArmazenado, 
		CertStoreParameters parametrosEntrada)
	throws InvalidAlgorithmParameterException
	{
		super(null);
		this.storeName = conteudoLocalArmazenado; 
        this.bouncyCastleAvailable = false;
        
        // Checks every registered provider and compares names case-insensitively, so a provider
        // named bc or BC both switch parsing to it.
        for(Provider provider : Security.getProviders()) {
            if("BC".equalsIgnoreCase(provider.getName())) {
               this.bouncyCastleAvailable = true;
            }
        }
        
        log.fine("Possui BouncyCastle: "+bouncyCastleAvailable);
	}

    /**
     * Asks for the X.509 type from BC when that provider was seen at construction, otherwise from
     * whichever default provider supplies it.
     */
    protected CertificateFactory getCertificateFactory() throws CertificateException, NoSuchProviderException {
        CertificateFactory result = null;
        
        if(bouncyCastleAvailable) {
            result = CertificateFactory.getInstance("X.509","BC");
        } else {
            result = CertificateFactory.getInstance("X.509");
        }
        
        return result;
    }

}
