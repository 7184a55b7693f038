/*
 * Supplies a finished SignerInfo on demand, failing with CMSStreamException when one cannot be
 * built.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSStreamException;

public interface SignerInfoSupplier {
	SignerInfo buildSignerInfo() throws CMSStreamException;
}
