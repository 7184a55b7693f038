/*
 * Builds the CMS signed attribute that identifies the signature policy, using only the policy held
 * by the signing context. The policy OID and a hash of the policy, computed with the context's
 * hash algorithm, are combined with the policy URL, which becomes the only qualifier. These are
 * nested into a SignaturePolicyId, wrapped in a SignaturePolicyIdentifier and placed in a
 * one-element set.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SPuri;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Representa o atributo de identificação da política de assinatura CAdES.
 * 
 */

/* OID: 1.2.840.113549.1.9.16.2.15
 *	É uma sequência com o OID da política, o hash da política e a URI de publicação.
 */
public class AtributoSigPolicyId extends AtributoCMSAbstract {

	/**
	 * Construtor da classe AtributoSigPolicyId. Apenas o context é repassado.
	 */
	public AtributoSigPolicyId(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Only the context reaches the base class. createAttribute reads nothing but the context,
		// so signer, holder, helper and index are dropped.
		super(context, null, null, null, 0);
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {

		final PoliticaAssinatura politicaAssinatura = context.getPoliticaAssinatura();
		// The OID string is parsed before any hashing, so a malformed policy OID fails first, with
		// the library's unchecked exception rather than ExcecaoCMS.
		final ASN1ObjectIdentifier oidPolitica = new ASN1ObjectIdentifier(politicaAssinatura.getOid()); // OID da Política Utilizada
		final AlgorithmIdentifier algoritmo = new AlgorithmIdentifier(context.getAlgoritmoHash().getOid());
		// The hash is computed with the same algorithm whose identifier is built just above, so
		// the algorithm and the value inside OtherHashAlgAndValue always match.
		final DEROctetString hashPolitica = new DEROctetString(politicaAssinatura.getHashCalculadoPolitica(context.getAlgoritmoHash()));
		final OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(algoritmo, hashPolitica);

		final String urlPolitica = politicaAssinatura.getUrlPolitica();
		// Only null is rejected. An empty URL passes this check and is encoded as an empty
		// IA5String.
		if (urlPolitica == null) {
			throw new ExcecaoCMS("excecao.signer.cades.url.sigPolicyId.ausente");
		}

		final SPuri uri = new SPuri(new DERIA5String(urlPolitica));
		// The URI qualifier is tagged with the ETS URI qualifier OID and is the single entry in
		// the qualifier list.
		final SigPolicyQualifierInfo info = new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri, uri.toASN1Primitive());
		final SigPolicyQualifierInfo infos[] = {info};
		final SigPolicyQualifiers qualifiers = new SigPolicyQualifiers(infos);

		final SignaturePolicyId signaturePolicyId = new SignaturePolicyId(oidPolitica, otherHash, qualifiers);
		final DERSet atributos = new DERSet(new SignaturePolicyIdentifier(signaturePolicyId));

		// empacota as informações em um unico atributo
		return new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, atributos);
	}
}
