package br.com.seldetra.signer.base.assinatura.atributos.carimbo;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe responsável por gerar o atributo com os valores de revogação do certificado.
 */
public class GeracaoRevocationValues {
  /** Gerenciador da cadeia e das LCRs do certificado. */
  private final GerenciadorDeCadeiaELCR gerenciadorCadeiaELCR;
  
  /**
   * Constroi objeto.
   * 
   * @param gerenciadorCadeiaELCR {@link GerenciadorDeCadeiaELCR}
   */
  public GeracaoRevocationValues(GerenciadorDeCadeiaELCR gerenciadorCadeiaELCR) {
    this.gerenciadorCadeiaELCR = gerenciadorCadeiaELCR;
  }

  /**
   * Gera atributo.
   * 
   * @return Attribute Atributo.
   * @throws ExcecaoSigner Exceção levantada na tentativa de gerar o atributo.
   */
  public Attribute gerarAtributo() throws ExcecaoSigner {
    // An empty CRL list is rejected before anything is built, so the attribute always holds at
    // least one CRL. The OCSP response below is optional.
    List<X509LCR> lcrs = gerenciadorCadeiaELCR.getLCRs();
    if (lcrs.isEmpty()) {
      throw new ExcecaoSigner("excecao.signer.carimbo.lcr.vazia");
    }
    
    RespostaOCSP respostaOCSP = gerenciadorCadeiaELCR.getRespostaOCSP();

    ASN1EncodableVector vetorLCRs = new ASN1EncodableVector();
    for(int i = 0; i < lcrs.size(); i++) {
      try {
        // Each CRL is parsed again from its DER encoding. Any failure drops the whole attribute
        // with one generic error, so no partial list is ever returned.
        ASN1Primitive elemento = ASN1Primitive.fromByteArray(lcrs.get(i).getX509crl().getEncoded());
        vetorLCRs.add(elemento);
      } catch (Exception e) {
        throw new ExcecaoSigner("excecao.signer.carimbo.revocationValues");
      }
    }

    //Sequência com a coleção de elementos CertificateList
    DERSequence items = new DERSequence(vetorLCRs);
    // Tag 0 marks the CRL collection and tag 1 below marks the OCSP collection. Both use explicit
    // tagging, and readers tell the two lists apart by these tag numbers.
    DERTaggedObject itemsTaggedObject = new DERTaggedObject(0, items);

    ASN1EncodableVector vetorRevocationValues = new ASN1EncodableVector();
    vetorRevocationValues.add(itemsTaggedObject);
    
    // At most one BasicOCSPResponse is included: the one held by the manager. When it is null, the
    // sequence carries only the tagged CRL list.
    if(respostaOCSP != null) {
      ASN1EncodableVector vetorOCSP = new ASN1EncodableVector();

      try {
        ASN1Primitive elemento = ASN1Primitive.fromByteArray(respostaOCSP.getBasicOCSPResp().getEncoded());
        vetorOCSP.add(elemento);
      } catch (Exception e) {
        throw new ExcecaoSigner("excecao.signer.carimbo.revocationValues");
      }

      //Sequência opcional com a coleção de objetos BasicOCSPResponse
      DERSequence ocspResponses = new DERSequence(vetorOCSP);
      DERTaggedObject ocspResponsesTaggedObject = new DERTaggedObject(1, ocspResponses);
      
      vetorRevocationValues.add(ocspResponsesTaggedObject);
    }

    DERSequence revocationValues = new DERSequence(vetorRevocationValues);
      
    // The attribute value is a set with exactly one RevocationValues sequence.
    return new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues, new DERSet(revocationValues));
  }
}
