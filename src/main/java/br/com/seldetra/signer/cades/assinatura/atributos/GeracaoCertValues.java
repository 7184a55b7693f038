package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Esta classe representa o atributo CertValues conforme a ETSI TS 101 733
 */
public class GeracaoCertValues extends GeracaoAtributo {
	/**
	 * CERT VALUES Atributo ::=  SEQUENCE OF Certificate
	 */
	public GeracaoCertValues(ContextoAssinaturaCMS cs,
			ContextoAssinador contextoAssinador,
                             CmsSignatureBuilder objetoCMS, SignerInfoWrapper assinatura, int posicao) {
		super(cs, contextoAssinador, null, null, 0);
		this.oid = PKCSObjectIdentifiers.id_aa_ets_certValues;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		if (this.contextoCMS.isGerarAssinaturaCompleta() == false) {
			return null;
		}

		List<X509Certificado> cadeia = this.contextoAssinador.getCadeia();

		// vetor que contém os certificados da cadeia
		ASN1EncodableVector vNovo = new ASN1EncodableVector();

		// percorrer cada certificado da cadeia
		for (X509Certificado certificado : cadeia) {

			// evita adicionar entidade final
			if (!certificado.isEntidadeFinal()) {
				// adiciona no vetor de cada certificado
				try {
					// End-entity certificates are skipped, so only the chain's other certificates
					// are stored, in chain order. A single failing certificate aborts the whole
					// attribute.
					vNovo.add(ASN1Primitive.fromByteArray(certificado.getX509Certificate().getEncoded()));
				} catch (Exception e) {
					throw new ExcecaoCMS("excecao.signer.certValues", e);
				}
			}
		}

		// DERSequence contendo os Certificate coletados
		DERSequence seq = new DERSequence(vNovo);

		// The value set holds one SEQUENCE of certificates. If every certificate was skipped, that
		// SEQUENCE is empty.
		return new Attribute(this.oid, new DERSet(seq));
	}
}
