/*
 * Builds the signature-policy-identifier signed attribute from the policy in the CMS context. It
 * combines the policy OID, the policy hash computed with the context's hash algorithm, and a
 * single qualifier carrying the policy URL. A policy without a URL stops generation with an
 * exception rather than producing an attribute without qualifiers.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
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
	 * Implementação da DadosAtributo para atributo id_aa_ets_sigPolicyId
	 *
	 */
	public class GeracaoSignaturePolicyId extends GeracaoAtributo {

		public GeracaoSignaturePolicyId(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
			super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
		}

		@Override
		public Attribute gerarAtributo() throws ExcecaoCMS {
			// The context must hold a policy; its OID string must be a valid dotted OID or the
			// ASN1ObjectIdentifier constructor rejects it.
			PoliticaAssinatura politica = contextoCMS.getPoliticaAssinatura();
			ASN1ObjectIdentifier sigPolicyIdentifier = new ASN1ObjectIdentifier(politica.getOid());
			// The same context algorithm both names the hash here and computes it on the next
			// line, so identifier and digest always agree; with SHA-256, for example, the octet
			// string holds 32 bytes.
			AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(contextoCMS.getAlgoritmoHash().getOid());
			DEROctetString sigPolicyHash = new DEROctetString(politica.getHashCalculadoPolitica(contextoCMS.getAlgoritmoHash()));

			OtherHashAlgAndValue hashAlgAndValue = new OtherHashAlgAndValue(algorithmIdentifier, sigPolicyHash);

			String url = politica.getUrlPolitica();
			// The URL is required because it is the only qualifier placed in the policy
			// identifier.
			if (url == null) {
				throw new ExcecaoCMS("excecao.signer.cades.url.sigPolicyId.ausente");
			}

			// The URL is carried as an IA5String, the string type SPuri uses.
			SPuri uri = new SPuri(new DERIA5String(url));

			// The qualifier is tagged with id-spq-ets-uri so that a verifier reads its value as
			// the policy URI.
			SigPolicyQualifierInfo qualifierInfo = new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri,
					uri.toASN1Primitive());
			SigPolicyQualifierInfo[] infos = { qualifierInfo };
			SigPolicyQualifiers policyQualifiers = new SigPolicyQualifiers(infos);

			SignaturePolicyId policyId = new SignaturePolicyId(sigPolicyIdentifier, hashAlgAndValue,policyQualifiers);

			SignaturePolicyIdentifier policyIdentifier = new SignaturePolicyIdentifier(policyId);
			DERSet values = new DERSet(policyIdentifier);
			// The attribute type is passed directly here; the constructor does not set the
			// inherited oid field.
			return new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, values);
		} // Fim gerarAtributo

	}
