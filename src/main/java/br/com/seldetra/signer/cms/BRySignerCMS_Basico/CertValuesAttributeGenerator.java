package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Gera o atributo certValues (id-aa-ets-certValues) da assinatura.
 *
 * O atributo armazena os certificados do caminho de certificação, exceto o certificado do assinante.
 *
 */
public class CertValuesAttributeGenerator extends GeracaoAtributo {

  /**
   * Cria o gerador do atributo e define as propriedades específicas do atributo.
   * @param contexto contexto da assinatura CMS.
   * @param cadeia contexto do assinador, com a cadeia de certificados.
   */
  public CertValuesAttributeGenerator(ContextoAssinaturaCMS contexto, ContextoAssinador cadeia) {
    super(contexto,cadeia,null,null, 0);
    this.oid = PKCSObjectIdentifiers.id_aa_ets_certValues;
  }

  @Override
  public Attribute gerarAtributo() throws ExcecaoCMS {
    // O atributo só é gerado para assinaturas completas.
    if (!contextoCMS.isGerarAssinaturaCompleta()){
      // Returning null adds no certValues attribute, so only signatures marked as complete carry
      // the certificate values.
      return null;
    }

    List<X509Certificado> cadeia = contextoAssinador.getCadeia();
    ASN1EncodableVector vector = new ASN1EncodableVector();

    // Adiciona os certificados que compõem o caminho de certificação
    Iterator<X509Certificado> iterator = cadeia.iterator();
    while (iterator.hasNext()) {
      X509Certificado certificado = iterator.next();
      // End-entity certificates are skipped, which leaves out the signer's own certificate. If the
      // chain holds only end-entity certificates, an empty sequence is still emitted.
      if (!certificado.isEntidadeFinal()){
        try {
          // The DER encoding is parsed back into an ASN.1 object for the vector. Any encoding or
          // parsing failure aborts generation with ExcecaoCMS.
          ASN1Object obj = ASN1Primitive.fromByteArray(certificado.getX509Certificate().getEncoded());
          vector.add(obj);
        } catch (Exception e) {
          throw new ExcecaoCMS("excecao.signer.certValues", e);
        }
      }
    }

    DERSequence sequence = new DERSequence(vector);
    // The attribute value is a set with a single sequence whose certificates keep the chain's
    // order.
    return new Attribute(this.oid, new DERSet(sequence));
  }
}
