package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSStreamException;

/**
 * Fonte de um signer info.
 **/
public interface SignerInfoSource {

  /**
   * Obt&eacute;m o signer info gerado.
   * 
   * @return signerInfo gerado.
   * @throws CMSStreamException Caso n&atilde;o for poss&iacute;vel obter um signer info.
   */
  public SignerInfo getSignerInfo() throws CMSStreamException;
}
