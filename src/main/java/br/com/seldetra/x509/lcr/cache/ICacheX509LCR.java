/*
 * Declares a cache contract returning X509LCR lists, looked up by an arbitrary key or by a
 * certificate list with an optional date, plus a settable default provider name.
 */
package br.com.seldetra.x509.lcr.cache;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.util.Date;
import java.util.List;

public interface ICacheX509LCR {

	List<X509LCR> getAll(Object key);

	List<X509LCR> getLCRs(List<X509Certificado> listaDeCertificado);

	List<X509LCR> getLCRs(List<X509Certificado> listaDeCertificado, Date data);

	String getProviderPadrao();

	void setProviderPadrao(String providerPadrao);	

}
