/*
 * Holds the fields of one CMS SignerInfo and rebuilds a SignerInfo from them in toSignerInfo. The
 * fields either belong to a new signature built from a signing context or are read back from an
 * existing SignerInformation. Countersigners are kept as nested instances in contraAssinaturas and
 * re-encoded as counterSignature unsigned attributes. Attribute lookups go through valorAtributo,
 * which prefers the parsed signerInformation and otherwise falls back to atributosAssinados for
 * signed attributes only. For a new signature the context constructor sets only sid and
 * certificado. The algorithms, signed attributes and valorAssinatura stay null until
 * preencherDados, definirAtributoAssinado and the public field set them.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Um assinante (SignerInfo) de uma assinatura CMS embutida em PDF: os dados de uma assinatura em construcao ou os
 * de uma assinatura lida de um documento.
 */
public class AssinaturaCMS {

	/** Versao do SignerInfo (INTEGER 1) codificada. */
	public final byte[] versao = { 0x02, 0x01, 0x01 };
	/**
	 * sid also acts as a switch in toSignerInfo: when it is null, the stored signerInformation is
	 * returned unchanged.
	 */
	public SignerIdentifier sid;
	public AlgorithmIdentifier digestAlgorithm;
	public ASN1Set atributosAssinados;
	public AlgorithmIdentifier digestEncryptionAlgorithm;
	public ASN1OctetString valorAssinatura;
	/**
	 * Holds unsigned attributes other than countersignatures. toSignerInfo writes these first, in
	 * insertion order.
	 */
	public ASN1EncodableVector atributosNaoAssinados = new ASN1EncodableVector();
	/** Assinante lido de um documento (nulo numa assinatura em construcao). */
	public SignerInformation signerInformation;
	/** Certificado do assinante, quando encontrado. */
	public X509Certificado certificado;
	public boolean contraAssinatura;
	/**
	 * Holds nested countersigners, each re-encoded by toSignerInfo as its own counterSignature
	 * attribute.
	 */
	public final List<AssinaturaCMS> contraAssinaturas = new ArrayList<AssinaturaCMS>();
	/** Indica se a verificacao usa data de referencia. */
	public boolean dataReferencia;
	/** Hash da assinatura que esta contra-assinatura assina. */
	public byte[] parentSignatureHash;
	/** Quando verdadeiro, os atributos de carimbo de arquivamento nao sao gerados. */
	public boolean skipTimestamp;
	/** Primeira resposta OCSP do atributo revocation-values (lida por {@link #obterLCRs()}). */
	public RespostaOCSPBasica ocspResponse;

	/**
	 * The signer is identified by issuer and serial number taken from the context certificate. Any
	 * encoding failure becomes ExcecaoCMS.
	 */
	public AssinaturaCMS(ContextoAssinaturaCMS contexto) throws ExcecaoCMS {
		try {
			final X509CertificateHolder holder = new X509CertificateHolder(contexto.getCertificado().getEncoded());
			sid = new SignerIdentifier(new IssuerAndSerialNumber(holder.toASN1Structure()));
			certificado = contexto.getCertificado();
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.certificado", e);
		}
	}

	/**
	 * Each countersigner is wrapped recursively with contraAssinatura true and the same completa
	 * flag. When completa is false, sid stays null, so toSignerInfo returns the original structure
	 * with its own countersignatures.
	 */
	public AssinaturaCMS(SignerInformation signerInformation, boolean contraAssinatura, boolean completa) {
		this.signerInformation = signerInformation;
		this.contraAssinatura = contraAssinatura;
		final SignerInfo info = signerInformation.toASN1Structure();
		final SignerInformationStore contra = signerInformation.getCounterSignatures();
		for (Object object : contra.getSigners()) {
			contraAssinaturas.add(new AssinaturaCMS((SignerInformation) object, true, completa));
		}
		if (completa) {
			this.sid = info.getSID();
			this.digestAlgorithm = info.getDigestAlgorithm();
			this.atributosAssinados = info.getAuthenticatedAttributes();
			this.digestEncryptionAlgorithm = info.getDigestEncryptionAlgorithm();
			this.valorAssinatura = info.getEncryptedDigest();
			if (info.getUnauthenticatedAttributes() != null) {
				for (int i = 0; i < info.getUnauthenticatedAttributes().size(); i++) {
					final Attribute attr = Attribute.getInstance(info.getUnauthenticatedAttributes().getObjectAt(i));
					// Countersignature attributes are skipped because toSignerInfo rebuilds them
					// from contraAssinaturas. Copying them here would encode each countersigner
					// twice.
					if (!PKCSObjectIdentifiers.pkcs_9_at_counterSignature.equals(attr.getAttrType())) {
						atributosNaoAssinados.add(attr);
					}
				}
			}
		}
	}

	/**
	 * Copies every unsigned attribute and leaves signerInformation null, so attribute lookups see
	 * only atributosAssinados.
	 */
	public AssinaturaCMS(SignerInfo signerInfo) {
		this.sid = signerInfo.getSID();
		this.digestAlgorithm = signerInfo.getDigestAlgorithm();
		this.atributosAssinados = signerInfo.getAuthenticatedAttributes();
		this.digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm();
		this.valorAssinatura = signerInfo.getEncryptedDigest();
		if (signerInfo.getUnauthenticatedAttributes() != null) {
			for (int i = 0; i < signerInfo.getUnauthenticatedAttributes().size(); i++) {
				atributosNaoAssinados.add(signerInfo.getUnauthenticatedAttributes().getObjectAt(i));
			}
		}
	}

	/**
	 * Copies the identity, the algorithms and the unsigned attributes into a new vector. Signed
	 * attributes, the signature value and countersignatures start null or empty.
	 */
	public AssinaturaCMS(AssinaturaCMS assinatura) {
		this.sid = assinatura.sid;
		this.certificado = assinatura.certificado;
		this.digestAlgorithm = assinatura.digestAlgorithm;
		this.digestEncryptionAlgorithm = assinatura.digestEncryptionAlgorithm;
		for (int i = 0; i < assinatura.atributosNaoAssinados.size(); i++) {
			atributosNaoAssinados.add(assinatura.atributosNaoAssinados.get(i));
		}
	}

	/**
	 * Define os atributos assinados a partir de sua codificacao (SET OF Attribute).
	 */
	public final void definirAtributoAssinado(final byte[] codificado) throws ExcecaoCMS {
		try {
			// If parsing fails, including bytes that are not a SET, the result is ExcecaoCMS and
			// the previous value is kept.
			this.atributosAssinados = ASN1Set.getInstance(ASN1Primitive.fromByteArray(codificado));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.atributos.assinados", e);
		}
	}

	/**
	 * Preenche os algoritmos de hash e de assinatura a partir do contexto.
	 */
	public final void preencherDados(final ContextoAssinaturaCMS contexto) {
		// Both identifiers are built from the context OIDs alone, with no parameters encoded.
		this.digestAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(contexto.getAlgoritmoHash().getOid()));
		this.digestEncryptionAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(contexto.getAlgoritmoAssinatura().getOid()));
	}

	public final void adicionarAtributo(final ASN1Encodable atributo) {
		this.atributosNaoAssinados.add(atributo);
	}

	public final SignerInfo toSignerInfo() {
		if (sid == null) {
			// A signer read without completa has no sid, so its parsed structure is returned as
			// is.
			return signerInformation.toASN1Structure();
		}
		// A fresh vector is used so that repeated calls never add countersignature attributes to
		// atributosNaoAssinados.
		final ASN1EncodableVector naoAssinados = new ASN1EncodableVector();
		for (int i = 0; i < atributosNaoAssinados.size(); i++) {
			naoAssinados.add(atributosNaoAssinados.get(i));
		}
		for (AssinaturaCMS contra : contraAssinaturas) {
			// Each countersigner gets its own attribute holding a one-element SET, encoded
			// recursively.
			naoAssinados.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, new DERSet(contra.toSignerInfo())));
		}
		return new SignerInfo(sid, digestAlgorithm, atributosAssinados, digestEncryptionAlgorithm, valorAssinatura,
				naoAssinados.size() == 0 ? null : new DERSet(naoAssinados));
	}

	/**
	 * Procura, entre os candidatos, o certificado do assinante (emissor e numero de serie, ou identificador de chave).
	 */
	public final X509Certificado findCertificate(final Set<X509Certificado> candidatos) {
		// Returns the first candidate, in iteration order, whose encoding matches the signer id.
		// Any failure ends the search and returns null, including a null signerInformation on a
		// signature under construction.
		try {
			final SignerId id = signerInformation.getSID();
			for (final X509Certificado candidato : candidatos) {
				final X509CertificateHolder holder = new X509CertificateHolder(candidato.getEncoded());
				if (id.match(holder)) {
					return candidato;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public final AlgoritmoHash obterAlgoritmoHash() {
		// A read signer takes its OID from SignerInformation. Otherwise digestAlgorithm must
		// already be set.
		if (signerInformation != null) {
			return AlgoritmoHash.getAlgoritmo(signerInformation.getDigestAlgOID());
		}
		return AlgoritmoHash.getAlgoritmo(digestAlgorithm.getAlgorithm().getId());
	}

	/**
	 * Valor do atributo message-digest (nulo se ausente).
	 */
	public final byte[] getHash() {
		try {
			// A missing or malformed message-digest attribute ends in the catch, so null is
			// returned.
			return ASN1OctetString.getInstance(valorAtributo(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, true)).getOctets();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Identificador da politica (sigPolicyId), ou nulo.
	 */
	public final PolicyIdentifier getPolicyIdentifier() {
		try {
			final ASN1Encodable valor = valorAtributo(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, true);
			if (valor == null) {
				return null;
			}
			// A sigPolicyId that fails to parse also gives null.
			return new PolicyIdentifier(SignaturePolicyId.getInstance(valor));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Atributo signing-certificate-v2 de uma assinatura sem politica (PAdES B-B), ou nulo.
	 */
	public final ASN1Encodable getPoliticaPadesBB() {
		return valorAtributo(PKCSObjectIdentifiers.id_aa_signingCertificateV2, true);
	}

	/**
	 * Verdadeiro quando nao ha referencia ao certificado do assinante nem politica (assinante de carimbo do tempo).
	 */
	public final boolean ehCarimbo() {
		// Returns true only when all three are absent: both signing-certificate versions and the
		// policy identifier.
		return valorAtributo(PKCSObjectIdentifiers.id_aa_signingCertificate, true) == null
				&& valorAtributo(PKCSObjectIdentifiers.id_aa_signingCertificateV2, true) == null
				&& getPolicyIdentifier() == null;
	}

	/**
	 * Valores dos atributos nao assinados do OID dado, lidos como carimbos do tempo. Uma falha de leitura entra na
	 * lista como a excecao.
	 */
	public final List<Object> obterAtributos(final ASN1ObjectIdentifier oid) {
		final List<Object> lista = new ArrayList<Object>();
		try {
			// This works only on a read signer. Without signerInformation, the caught exception
			// becomes the only element of the list.
			final AttributeTable tabela = signerInformation.getUnsignedAttributes();
			if (tabela == null) {
				return lista;
			}
			final ASN1EncodableVector v = tabela.getAll(oid);
			for (int i = 0; i < v.size(); i++) {
				// Only the first value of each matching attribute is parsed.
				final ASN1Encodable valor = ((Attribute) v.get(i)).getAttrValues().getObjectAt(0);
				lista.add(new Carimbo(new ByteArrayInputStream(valor.toASN1Primitive().getEncoded())));
			}
		} catch (Exception e) {
			// A failure stops the loop. Carimbos parsed before it stay in the list, followed by
			// the exception.
			lista.add(e);
		}
		return lista;
	}

	/**
	 * Certificados do atributo certificate-values.
	 */
	public final List<X509Certificado> obterCertificados() {
		final List<X509Certificado> lista = new ArrayList<X509Certificado>();
		// Unsigned attributes are searched only on a read signer, so a signature under
		// construction gets an empty list.
		final ASN1Encodable valor = valorAtributo(PKCSObjectIdentifiers.id_aa_ets_certValues, false);
		if (valor != null) {
			final ASN1Sequence s = ASN1Sequence.getInstance(valor);
			for (int i = 0; i < s.size(); i++) {
				try {
					// A certificate that fails to parse is left out, and the remaining ones are
					// still read.
					lista.add(new X509Certificado(new ByteArrayInputStream(s.getObjectAt(i).toASN1Primitive().getEncoded())));
				} catch (Exception e) {
				}
			}
		}
		return lista;
	}

	/**
	 * LCRs do atributo revocation-values.
	 */
	public final List<X509LCR> obterLCRs() {
		final List<X509LCR> lista = new ArrayList<X509LCR>();
		final ASN1Encodable valor = valorAtributo(PKCSObjectIdentifiers.id_aa_ets_revocationValues, false);
		if (valor != null) {
			final RevocationValues valores = RevocationValues.getInstance(valor);
			try {
				// Only the first OCSP response is kept. If it fails to parse, ocspResponse keeps
				// its earlier value.
				if (valores.getOcspVals() != null && valores.getOcspVals().length > 0) {
					ocspResponse = new RespostaOCSPBasica(new ByteArrayInputStream(valores.getOcspVals()[0].getEncoded()));
				}
			} catch (Exception e) {
			}
			final CertificateList[] lcrs = valores.getCrlVals();
			if (lcrs != null) {
				for (CertificateList lcr : lcrs) {
					try {
						// Each CRL is built with the BC provider. One that fails is skipped.
						lista.add(new X509LCR(new ByteArrayInputStream(lcr.getEncoded()), "BC"));
					} catch (Exception e) {
					}
				}
			}
		}
		return lista;
	}

	/**
	 * Looks in the signed or unsigned table of a read signer, or, for a signature under
	 * construction, in atributosAssinados for signed lookups only. Its unsigned attributes are
	 * never searched. Returns the first value of the attribute with the OID, or null when the
	 * table or the attribute is missing.
	 */
	private ASN1Encodable valorAtributo(final ASN1ObjectIdentifier oid, final boolean assinado) {
		AttributeTable tabela = null;
		if (signerInformation != null) {
			tabela = assinado ? signerInformation.getSignedAttributes() : signerInformation.getUnsignedAttributes();
		} else if (assinado && atributosAssinados != null) {
			tabela = new AttributeTable(atributosAssinados);
		}
		if (tabela == null) {
			return null;
		}
		final Attribute atributo = tabela.get(oid);
		if (atributo == null) {
			return null;
		}
		return atributo.getAttrValues().getObjectAt(0);
	}
}
