/*
 * Drives a two-phase CMS/CAdES signature for plain signing, co-signing and counter-signing. The
 * initialization phase validates the context, gets one digest per document or per existing signer,
 * and returns one DER-encoded attribute SET per item for an external signer. The finalization
 * phase rebuilds a ContainerCMS per item around the returned signature blocks, adds unsigned
 * attributes, and emits attached or detached CMS streams. Attribute values come from generator
 * classes looked up by OID and built by reflection. Each OID is gated by one of four phase lists
 * that decide in which builder and phase it may appear. On any ExcecaoCMS the context's temporary
 * files are deleted before rethrowing.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.assinatura.framework.AssinadorFrameworkAbstract;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.asn1.ASN1Encoding;
import java.io.IOException;

/**
 * Assinador CMS PDF.
 * 
 */
public final class AssinadorCmsPdf extends AssinadorFrameworkAbstract {

	/**
	 * Maps each attribute OID string to the generator class that criarAtributo instantiates. A
	 * policy OID missing from this map makes criarAtributo throw, even in a phase where the
	 * attribute would be skipped.
	 */
	private final Map<String, Class<? extends GeradorAtributoAssinado>> attributeClasses = new HashMap<String, Class<? extends GeradorAtributoAssinado>>();
	/**
	 * Signed attributes built once per operation and shared by every document: content type,
	 * commitment type, policy id and signing-certificate variants.
	 */
	private final List<String> signingOids = new ArrayList<String>();
	/**
	 * Signed attributes built separately for each document index, such as message digest, signing
	 * time and signer role.
	 */
	private final List<String> coSigningOids = new ArrayList<String>();
	/**
	 * Unsigned attributes built once in the finalization phase and placed on every new signer:
	 * certificate and revocation values and references, plus the LPA and policy attributes.
	 */
	private final List<String> contraSigningOids = new ArrayList<String>();
	/**
	 * Unsigned timestamp attributes built per signer during finalization, once that signer's
	 * signature value is known.
	 */
	private final List<String> timestampOids = new ArrayList<String>();

	/**
	 * Number of existing signers found in each content during the last counter-signature
	 * initialization, indexed like the contents.
	 */
	private int[] contentSignatureCounts;

	/**
	 * Every constructor calls registrarAtributos after the superclass constructor, so the OID
	 * tables and profile policies exist before any signing call.
	 */
	public AssinadorCmsPdf() {
		registrarAtributos();
	}

	/**
	 * Builds a signer around the given certificate and CRL caches, then registers the attribute
	 * tables.
	 */
	private AssinadorCmsPdf(final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados,
							final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCRs) {
		super(cacheCertificados, cacheLCRs);
		registrarAtributos();
	}

	/**
	 * Builds a signer from a signer configuration; contextoAssinador used by the attribute
	 * generators comes from the superclass.
	 */
	public AssinadorCmsPdf(final ContextoAssinador configuracao) {
		super(configuracao);
		registrarAtributos();
	}

	/**
	 * Fills the OID tables and the inherited politicas map; it runs once per instance and assumes
	 * empty collections, since the lists are appended to and not cleared.
	 */
	private void registrarAtributos() {
		// The BouncyCastle provider is registered under the name "BC" only if no provider with
		// that name is installed yet.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());

		// Two OIDs, signerAttr and signerAttrV2, share the AtributoCargoSignatario generator;
		// every other OID here has its own class.
		attributeClasses.put(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern(), ContentTypeAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern(), AtributoCommitmentType.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern(), AtributoCargoSignatario.class);
		attributeClasses.put(SignatureOids.signerAttrV2.getId().intern(), AtributoCargoSignatario.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern(), AtributoPoliticaAssinatura.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern(), AtributoCertificadoV1.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern(), AtributoCertificadoV2.class);
		attributeClasses.put(SignatureOids.signingCertificateAttrOid.getId().intern(), AtributoCertificado.class);
		attributeClasses.put(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern(), MessageDigestAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern(), SigningTimeAttribute.class);
		attributeClasses.put(SignatureOids.comentarioOid.getId().intern(), SignerNameAttribute.class);
		attributeClasses.put(SignatureOids.nomeArquivoOid.getId().intern(), LocationAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern(), ContentHintAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern(), SignatureTimestampAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern(), CertificateRefsAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern(), RevocationRefsAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern(), EscTimeStampDigestAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern(), CertValuesAttribute.class);
		attributeClasses.put(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern(), RevocationValuesAttribute.class);
		attributeClasses.put(SignatureOids.archiveTimestampV2.getId().intern(), TimestampDigestCalculator.class);
		attributeClasses.put(SignatureOids.archiveTimestampV3.getId().intern(), ArchiveTimestampAttribute.class);
		attributeClasses.put(SignatureOids.lpaArtifactAttrOid.getId().intern(), LpaArtifactAttribute.class);
		attributeClasses.put(SignatureOids.lpaSignatureAttrOid.getId().intern(), LpaSignatureAttribute.class);
		attributeClasses.put(SignatureOids.policyAttrOid.getId().intern(), PolicyAttribute.class);

		// criarAtributo picks a list from its assinado and externo flags: (true,true) signing,
		// (true,false) co-signing, (false,true) counter-signing, (false,false) timestamp; an OID
		// in none of the lists yields no attribute.
		signingOids.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		signingOids.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
		signingOids.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());
		signingOids.add(PKCSObjectIdentifiers.id_aa_signingCertificate.getId().intern());
		signingOids.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
		signingOids.add(SignatureOids.signingCertificateAttrOid.getId().intern());

		coSigningOids.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		coSigningOids.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		coSigningOids.add(SignatureOids.comentarioOid.getId().intern());
		coSigningOids.add(SignatureOids.nomeArquivoOid.getId().intern());
		coSigningOids.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
		coSigningOids.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern());
		coSigningOids.add(SignatureOids.signerAttrV2.getId().intern());

		contraSigningOids.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		contraSigningOids.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
		contraSigningOids.add(SignatureOids.lpaArtifactAttrOid.getId().intern());
		contraSigningOids.add(SignatureOids.lpaSignatureAttrOid.getId().intern());
		contraSigningOids.add(SignatureOids.policyAttrOid.getId().intern());
		contraSigningOids.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
		contraSigningOids.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());

		timestampOids.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		timestampOids.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
		timestampOids.add(SignatureOids.archiveTimestampV2.getId().intern());
		timestampOids.add(SignatureOids.archiveTimestampV3.getId().intern());

		// Exceptions from policy constructors are swallowed, so a constructor that throws leaves
		// its profile and every profile after it in this block without a policy.
		try {
			politicas.put(Perfil.BASICA, new BasicSignaturePolicy(null));
			politicas.put(Perfil.CADEIA, new ChainSignaturePolicy(null));
			politicas.put(Perfil.CADEIA_LCR, new ChainLcrSignaturePolicy());
			politicas.put(Perfil.CARIMBO, new TimestampSignaturePolicy());
			politicas.put(Perfil.COMPLETA, new CompleteSignaturePolicy());
			politicas.put(Perfil.ETSI_B, new PoliticaCadesB(null));
			politicas.put(Perfil.ETSI_T, new PoliticaCadesT(null));
			politicas.put(Perfil.ETSI_LT, new PoliticaCadesLT());
			politicas.put(Perfil.ETSI_LTA, new PoliticaCadesLTA());
		} catch (Exception ignored) {}
	}

	/**
	 * Initialization entry point: validates the context once, then dispatches on the operation
	 * type; any type other than co-signature or counter-signature is treated as a plain signature.
	 */
	@Override
	public final List<byte[]> inicializarAssinatura(final ContextoAssinaturaAbstract configuracao) throws ExcecaoCMS {
		final ContextoAssinaturaCades ctx = prepararContextoCms(configuracao);
		switch (configuracao.getTipoOperacao()) {
		case Coassinatura:
			return gerarCoassinaturas(ctx);
		case Contra_Assinatura:
			return gerarContraAssinaturas(ctx);
		default:
			return gerarAssinaturas(ctx);
		}
	}

	/**
	 * Checks that the context is a ContextoAssinaturaCades, the CAdES generators are installed,
	 * and the certificate and policy are valid. It then checks that the document, digest and OID
	 * counts fit together, and returns the same object cast.
	 */
	private ContextoAssinaturaCades prepararContextoCms(final ContextoAssinaturaAbstract configuracao) throws ExcecaoCMS {
		if (configuracao == null || !(configuracao instanceof ContextoAssinaturaCades))
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");

		// Runs before the cast and the certificate check, so a missing generator constructor fails
		// before any certificate work.
		validarInstalacaoCades(configuracao);

		final ContextoAssinaturaCades config = (ContextoAssinaturaCades) configuracao;

		// Signer-level failures are rewrapped as ExcecaoCMS, keeping the original message key.
		try {
			validarCertificado(config.getCertificado());
			validarPolitica(config);
		} catch (ExcecaoSigner es) {
			throw new ExcecaoCMS(es.getChave(), es.getMessage(), es);
		}

		// A CAdES ADRA policy needs at least one document in either content collection.
		if (config.getPoliticaAssinatura().getPadrao() == Padrao.CADES && config.getPoliticaAssinatura().getPerfil() == Perfil.ADRA && config.getNumConteudos() == 0 && config.getQuantidadeConteudos() == 0)
			throw new ExcecaoCMS("excecao.signer.cades.inicializar.documento.ausente.adra");
		// Either documents to hash or ready digests must be present; with both counts zero there
		// is nothing to sign.
		if (config.getQuantidadeConteudos() == 0 && config.getNumAssinaturas() == 0)
			throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		// When ativo is set, finalization embeds the document, so an original must exist.
		// Precomputed digests must match the content count one to one, e.g. three contents with
		// two digests is rejected, while three with zero passes.
		if (config.ativo) {
			if (config.getQuantidadeConteudos() == 0 && config.getNumConteudos() == 0)
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");
			if (config.getNumAssinaturas() != 0 && config.getNumAssinaturas() != config.getQuantidadeConteudos())
				throw new ExcecaoCMS("excecao.signer.cms.inicializar.documentos.originais");
		}
		// Optional OID values are per item: their count must be zero, the content count or the
		// digest count. With 4 contents and 2 digests, a count of 3 is rejected.
		if (config.getNumOidsOpcionais() != 0 && config.getNumOidsOpcionais() != config.getQuantidadeConteudos() && config.getNumOidsOpcionais() != config.getNumAssinaturas())
			throw new ExcecaoCMS("excecao.signer.cms.inicializar.comentarios");
		// The same per-item count rule applies to the mandatory OID values.
		if (config.getNumOidsObrigatorios() != 0 && config.getNumOidsObrigatorios() != config.getQuantidadeConteudos() && config.getNumOidsObrigatorios() != config.getNumAssinaturas())
			throw new ExcecaoCMS("excecao.signer.cms.inicializar.nomes.arquivos");

		return config;
	}

	/**
	 * Falls back when the superclass rejects the policy. If ready digests were supplied, the hash
	 * algorithm is inferred from the length of the first digest, checked against the policy and
	 * stored in the context; otherwise the original error is rethrown.
	 */
	@Override
	protected final void validarPolitica(final ContextoAssinaturaAbstract configuracao) throws ExcecaoSigner {
		final PoliticaAssinatura politica = configuracao.getPoliticaAssinatura();
		try {
			super.validarPolitica(configuracao);
		} catch (ExcecaoSigner es) {
			if (((ContextoAssinaturaCades) configuracao).getNumAssinaturas() > 0) {
				final AlgoritmoHash h = hashAlgorithmFromDigest(((ContextoAssinaturaCades) configuracao).getAssinatura(0));
				validarAlgoritmoPolitica(h, politica);
				configuracao.setAlgoritmoHash(h);
			} else throw es;
		}
	}

	/**
	 * Infers a hash algorithm from the digest length alone: 16 bytes gives MD5, 20 SHA1, 32
	 * SHA256, 48 SHA384 and 64 SHA512. Any other length or a null digest gives null, which callers
	 * treat as an incompatible algorithm.
	 */
	private static AlgoritmoHash hashAlgorithmFromDigest(final byte[] digest) {
		if (digest != null)
			switch (digest.length) {
				case 16: return AlgoritmoHash.MD5;
				case 20: return AlgoritmoHash.SHA1;
				case 32: return AlgoritmoHash.SHA256;
				case 48: return AlgoritmoHash.SHA384;
				case 64: return AlgoritmoHash.SHA512;
		}
		return null;
	}

	/**
	 * Builds one signed-attribute SET per digest. Each SET holds the per-index attributes from
	 * montarAtributos followed by the shared ones from montarAtributosObrigatorios. The encoded
	 * bytes are stored in the context as signature blocks and returned in the same order.
	 */
	private List<byte[]> gerarAssinaturas(final ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		try {
			// For a fresh CAdES ADRA signature with no registered contents, each content is
			// registered again through adicionarConteudo before digests are computed.
			if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES && contexto.getPerfilPolitica() == Perfil.ADRA && contexto.getNumConteudos() == 0 && contexto.getTipoOperacao() == TipoOperacao.Assinatura)
				for (int i = 0; i < contexto.getQuantidadeConteudos(); ++i)
					contexto.adicionarConteudo(contexto.getConteudo(i));

			int s;
			// Without ready digests, each content stream is hashed with the context algorithm and
			// appended in content order. With ready digests, each one's length must map to that
			// algorithm, so a 32-byte digest under SHA1 is rejected.
			if ((s = contexto.getNumAssinaturas()) == 0) {
				for (int i = 0; i < contexto.getQuantidadeConteudos(); ++i) {
					InputStream is = null;
					try {
						is = contexto.getConteudo(i).getInputStream();
						// The stream is closed on success here and quietly in the catch block, so
						// a failed hash never leaves it open.
						contexto.adicionarAssinatura(X509Util.calcularHash(contexto.getAlgoritmoHash(), is));
						is.close();
					} catch (Exception e) {
						IOUtils.closeQuietly(is);
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", e);
					}
				}
				// s is re-read because the loop above appended one digest per content.
				s = contexto.getNumAssinaturas();
			} else
				for (int i = 0; i < s; ++i)
					if (!contexto.getAlgoritmoHash().equals(hashAlgorithmFromDigest(contexto.getAssinatura(i))))
						throw new ExcecaoCMS("excecao.signer.cms.algoritmo.hash.incompativel");

			final List<byte[]> bytes = new ArrayList<>();
			// Shared attributes are built once with index 0 and appended to every per-document
			// vector; assinado and externo are both true here, so only signing-list OIDs produce
			// values.
			final ASN1EncodableVector atributosObrigatorios = montarAtributosObrigatorios(contexto, true);

			// montarAtributos with assinado true and externo false yields only co-signing-list
			// OIDs, so each index gets its own message digest and signing time.
			for (int i = 0; i < s; ++i) {
				final ASN1EncodableVector atributos = montarAtributos(contexto, null, null, i, true);
				for (int j = 0; j < atributosObrigatorios.size(); ++j)
					atributos.add(atributosObrigatorios.get(j));
				// DER encoding of a SET sorts its elements, so the returned bytes don't depend on
				// the order in which attributes were added.
				final byte[] b = new DERSet(atributos).getEncoded(ASN1Encoding.DER);
				contexto.adicionarBlocoAssinatura(b);
				bytes.add(b);
			}
			return bytes;
		} catch (ExcecaoCMS exc) {
			// Both failure paths delete the context's temporary files before propagating, wrapping
			// I/O errors as ExcecaoCMS.
			contexto.apagarArquivos();
			throw exc;
		} catch (IOException e) {
			contexto.apagarArquivos();
			throw new ExcecaoCMS(e);
		}
	}

	/**
	 * Each content here is an existing CMS signature. For each one, the code rejects ADRA
	 * policies, sets up the original document for attached mode, and makes sure a digest exists at
	 * the same index. It then hands off to gerarAssinaturas, which builds the attribute SETs for
	 * the new co-signer.
	 */
	private List<byte[]> gerarCoassinaturas(final ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		try {
			// Digests are read with getAssinatura(i), so they must stay aligned with the content
			// index; each iteration appends at most one.
			for (int i = 0; i < contexto.getQuantidadeConteudos(); ++i) {
				final InputStream is = contexto.getConteudo(i).getInputStream();
				final ContainerCMS signature = new ContainerCMS(is, false);
				IOUtils.closeQuietly(is);
				// A container with any ADRA-policy signer can't be co-signed; its files are closed
				// before throwing.
				if (possuiPoliticaAdra(signature)) {
					signature.closeFiles();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.coassinatura.adra");
				}

				// In attached mode with no separate original for this index, the content embedded
				// in the existing signature is copied into a new file handler and appended to the
				// contents list.
				if (contexto.ativo && contexto.getConteudo2(i) == null) {
					if (signature.contentFile == null) {
						signature.closeFiles();
						throw new ExcecaoCMS("excecao.signer.cms.attached.sem.documento");
					}
					final InputStream isContent = signature.contentFile.getInputStream();
					if (isContent != null) {
						try {
							contexto.conteudos.add(UteisIO.getFileHandlerOutputStream(contexto.getPrefixo(), isContent));
							isContent.close();
						} catch (Exception e) {
							throw new ExcecaoCMS("excecao.signer.criacao.fileHandler", e);
						}
					}
					IOUtils.closeQuietly(isContent);
				}

				// A digest already supplied for this index is used as is, and the parsed container
				// is only closed.
				if (contexto.getAssinatura(i) != null)
					signature.closeFiles();
				else {
					try {
						// Digest source order: the separate original document, then, for a
						// detached signature, the message digest of the first existing signer
						// using the context algorithm, then the embedded content hashed afresh.
						if (contexto.getConteudo2(i) != null) {
							final InputStream is1 = contexto.getConteudo2(i).getInputStream();
							contexto.adicionarAssinatura(X509Util.calcularHash(contexto.getAlgoritmoHash(), is1));
							is1.close();
						} else if (signature.contentFile == null) {
							// Signers using another hash algorithm or lacking a message digest are
							// skipped; if none matches, the null check below rejects the content.
							for (final AssinaturaCMS signer : signature.signers) {
								if (contexto.getAlgoritmoHash().equals(signer.getHashAlgorithm())) {
									final byte[] b = signer.getMessageDigest();
									if (b != null) {
										contexto.adicionarAssinatura(b);
										break;
									}
								}
							}
						} else {
							final InputStream is1 = signature.contentFile.getInputStream();
							contexto.adicionarAssinatura(X509Util.calcularHash(contexto.getAlgoritmoHash(), is1));
							is1.close();
						}
					} catch (Exception e) {
						signature.closeFiles();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash", e);
					}
					// A missing digest at this point means no source matched the context
					// algorithm.
					if (contexto.getAssinatura(i) == null) {
						signature.closeFiles();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.coassinatura.hash.incompativel");
					}
					signature.closeFiles();
				}
			}
			// gerarAssinaturas now finds a digest for every content and only checks that their
			// lengths match the algorithm.
			return gerarAssinaturas(contexto);
		} catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
	}

	/**
	 * Reports whether any signer's policy identifier resolves to ADRA_CAdES. A signer whose policy
	 * can't be read or resolved raises an exception that is ignored, so it counts as non-ADRA.
	 */
	private static boolean possuiPoliticaAdra(final ContainerCMS signature) {
		IdentificadorPolitica idPolitica;
		for (final AssinaturaCMS signer : signature.signers) {
			try {
				// getSignaturePolicy may give no policy; the resulting exception is caught below
				// and that signer is passed over.
				idPolitica = IdentificadorPolitica.getIdentificador(signer.getSignaturePolicy().sigPolicyIdentifier);
				if (IdentificadorPolitica.ADRA_CAdES.equals(idPolitica))
					return true;
			} catch (Exception ignored) {}
		}
		return false;
	}

	/**
	 * Builds one signed-attribute SET for each existing signer in each content, in content order
	 * then signer order. For example, contents with 2 and 1 signers give three SETs indexed 0, 1
	 * and 2. finalizarContraAssinatura walks the blocks with the same running index.
	 */
	private List<byte[]> gerarContraAssinaturas(final ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		try {
			final List<byte[]> bytes = new ArrayList<>();

			// The shared attributes are built once, before the per-content lists replace the
			// context's digest and OID lists.
			final ASN1EncodableVector atributosObrigatorios = montarAtributosObrigatorios(contexto, true);
			// Sized by the content count and filled with the signer count of each parsed
			// container.
			contentSignatureCounts = new int[contexto.getQuantidadeConteudos()];
			for (int i = 0; i < contexto.getQuantidadeConteudos(); ++i) {
				final InputStream is = contexto.getConteudo(i).getInputStream();
				final ContainerCMS signature = new ContainerCMS(is, false);
				IOUtils.closeQuietly(is);

				try {
					// The policy check and the ADRA check both close the container before
					// throwing, so no parsed file stays open on failure.
					validarPoliticaContraAssinatura(signature, contexto);
				} catch (ExcecaoCMS e) {
					signature.closeFiles();
					throw e;
				}
				if (possuiPoliticaAdra(signature)) {
					signature.closeFiles();
					throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.adra");
				}
				// Records this content's signer count before the per-signer lists are built.
				contentSignatureCounts[i] = signature.signers.size();

				List contentFiles = new ArrayList<>();
				List<String> oidsOpcionais = new ArrayList<>();
				List<String> oidsObrigatorios = new ArrayList<>();
				List<byte[]> assinaturas = new ArrayList<>();

				// Each list gets one entry per existing signer, so index j in montarAtributos
				// refers to the j-th signer of the current content.
				for (final AssinaturaCMS signer : signature.signers) {
					if (contexto.ativo) {
						if (contexto.getConteudo2(i) != null)
							contentFiles.add(contexto.getConteudo2(i));
						else if (signature.contentFile != null)
							contentFiles.add(signature.contentFile);
						else {
							signature.closeFiles();
							throw new ExcecaoCMS("excecao.signer.cades.attached.sem.documento");
						}
					}
					// Every signer of content i gets that content's optional and mandatory OID
					// values.
					oidsOpcionais.add(contexto.getOidOpcional(i));
					oidsObrigatorios.add(contexto.getOidObrigatorio(i));
					try {
						// The counter-signature digest is the hash of the existing signer's
						// signature value, as a CMS countersignature digests the signature it
						// countersigns.
						final byte[] b = signer.signerInformation.toASN1Structure().getEncryptedDigest().getOctets();
						assinaturas.add(X509Util.calcularHash(contexto.getAlgoritmoHash(), b));
					} catch (Exception e) {
						signature.closeFiles();
						throw new ExcecaoCMS("excecao.signer.cms.inicializar.assinatura.calculo.hash", e);
					}
				}

				// These setters replace the context lists for the current content only, so later
				// contents overwrite them in turn.
				contexto.setAssinaturas(assinaturas);
				contexto.oidsOpcionais = oidsOpcionais;
				contexto.oidsObrigatorios = oidsObrigatorios;
				contexto.setConteudos2(contentFiles);

				// n equals the number of signers just collected for this content.
				final int n = contexto.getNumAssinaturas();

				// Blocks are appended to the context and the result in signer order, matching the
				// sig.signers order read back during finalization.
				for (int j = 0; j < n; ++j) {
					final ASN1EncodableVector atributos = montarAtributos(contexto, null, null, j, true);
					for (int k = 0; k < atributosObrigatorios.size(); ++k)
						atributos.add(atributosObrigatorios.get(k));
					final byte[] b = new DERSet(atributos).getEncoded(ASN1Encoding.DER);
					contexto.adicionarBlocoAssinatura(b);
					bytes.add(b);
				}
				// The embedded content, when taken above as the original document, stays open.
				if (!contentFiles.contains(signature.contentFile))
					signature.closeFiles();
			}
			return bytes;
		} catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		} catch (IOException e) {
			contexto.apagarArquivos();
			throw new ExcecaoCMS(e);
		}
	}

	/**
	 * Accepts each existing signer that has no policy, has the same policy OID as the context, or
	 * has a policy of the same profile. The first signer of another profile raises an error naming
	 * that profile.
	 */
	private static void validarPoliticaContraAssinatura(final ContainerCMS signature, final ContextoAssinaturaCades contexto)
			throws ExcecaoCMS {
		SignaturePolicyInfo sigPolicy;
		Perfil perfil;
		for (final AssinaturaCMS signer : signature.signers) {
			// The conditions are tried in order; perfil is assigned only when the first two fail,
			// and it is the value passed to the exception below.
			if ((sigPolicy = signer.getSignaturePolicy()) == null ||
					sigPolicy.sigPolicyIdentifier.equals(contexto.getPoliticaAssinatura().getOid()) ||
					(perfil = IdentificadorPolitica.getIdentificador(sigPolicy.sigPolicyIdentifier).getPerfil()).equals(contexto.getPerfilPolitica()))
				continue;
			throw new ExcecaoCMS("excecao.signer.cades.inicializar.contraassinatura.politica.pbad.diferente", perfil);
		}
	}

	/**
	 * Builds the per-index attributes with externo false. With cosign true it returns
	 * co-signing-list attributes from the optional and then mandatory policy lists. With cosign
	 * false it adds timestamp-list attributes straight to signer as unsigned attributes, and the
	 * returned vector is then empty.
	 */
	private ASN1EncodableVector montarAtributos(final ContextoAssinaturaCades contexto, final ContainerCMS signature,
												final AssinaturaCMS signer, final int idx, final boolean cosign)
			throws ExcecaoCMS {
		final ASN1EncodableVector attributes = new ASN1EncodableVector();
		String oid;

		// Optional attributes are considered only in the initialization phase.
		if (cosign) {
			for (final Object o : contexto.getPoliticaAssinatura().getAtributosOpcionais()) {
				oid = (String) o;
				Attribute a;
				if ((a = criarAtributo(contexto, signature, signer, idx, cosign, false, oid)) != null)
					if (cosign)
						attributes.add(a);
					else
						signer.addUnsignedAttribute(a);
			}
		}
		// For ADRA the signature timestamp is requested explicitly. In initialization it yields
		// null, as that OID is only in the timestamp list, so the signer argument, null there, is
		// never used.
		if (contexto.getPerfilPolitica() == Perfil.ADRA) {
			final Attribute a;
			if ((a = criarAtributo(contexto, signature, signer, idx, cosign, false,
					PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern())) != null)
				signer.addUnsignedAttribute(a);
		}
		// Mandatory attributes are iterated in both phases; the phase flag decides whether each
		// result goes into the returned vector or onto the signer.
		for (final Object o : contexto.getPoliticaAssinatura().getAtributosObrigatorios()) {
			oid = (String) o;
			Attribute a;
			if ((a = criarAtributo(contexto, signature, signer, idx, cosign, false, oid)) != null)
				if (cosign)
					attributes.add(a);
				else
					signer.addUnsignedAttribute(a);
		}
		return attributes;
	}

	/**
	 * Builds the attributes shared by all items with externo true: signing-list OIDs from the
	 * mandatory and optional lists when cosign is true, counter-signing-list OIDs from the
	 * mandatory list only when cosign is false.
	 */
	private ASN1EncodableVector montarAtributosObrigatorios(final ContextoAssinaturaCades contexto, final boolean cosign)
			throws ExcecaoCMS {
		final ASN1EncodableVector attributes = new ASN1EncodableVector();
		String oid;
		for (final Object o : contexto.getPoliticaAssinatura().getAtributosObrigatorios()) {
			oid = (String) o;
			// A counter-signature carries no signature-policy identifier of its own, so that OID
			// is skipped for this operation.
			if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura && oid.equals(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern()))
				continue;
			Attribute a;
			if ((a = criarAtributo(contexto, null, null, 0, cosign, true, oid)) != null)
				attributes.add(a);
		}

		// The optional list is consulted only for signed attributes; unsigned shared attributes
		// come from the mandatory list alone.
		if (cosign)
			for (final Object o : contexto.getPoliticaAssinatura().getAtributosOpcionais()) {
				oid = (String) o;
				Attribute a;
				if ((a = criarAtributo(contexto, null, null, 0, cosign, true, oid)) != null)
					attributes.add(a);
			}
		return attributes;
	}

	/**
	 * Creates one attribute for an OID, or returns null when the OID doesn't belong to the phase
	 * list selected by assinado and externo. The generator is built through its five-argument
	 * constructor, so every registered class must declare that exact signature.
	 */
	private Attribute criarAtributo(final ContextoAssinaturaCades contexto, final ContainerCMS signature,
									final AssinaturaCMS signer, final int idx, final boolean assinado, final boolean externo,
									final String oid) throws ExcecaoCMS {
		Class<? extends GeradorAtributoAssinado> cls;
		// The OID must be registered even when the selected phase list would have skipped it.
		if ((cls = attributeClasses.get(oid)) == null)
			throw new ExcecaoCMS("excecao.signer.cms.criacao.oidNaoIdentificado", oid);

		final boolean sucesso;
		// For example, signingTime with assinado true and externo false is found in the co-signing
		// list and produces a value, while with externo true it returns null.
		if (assinado) {
			if (externo)
				sucesso = signingOids.contains(oid);
			else
				sucesso = coSigningOids.contains(oid);
		} else {
			if (externo)
				sucesso = contraSigningOids.contains(oid);
			else
				sucesso = timestampOids.contains(oid);
		}
		if (sucesso) {
			try {
				// ExcecaoCMS from the generator passes through unchanged; reflection and other
				// failures are wrapped in a new ExcecaoCMS.
				final Constructor<? extends GeradorAtributoAssinado> constructor = cls
						.getConstructor(ContextoAssinaturaCades.class, ContextoAssinador.class, ContainerCMS.class,
								AssinaturaCMS.class, int.class);
				final GeradorAtributoAssinado aa = constructor
						.newInstance(contexto, contextoAssinador, signature, signer, idx);
				return aa.gerarAtributo();
			} catch (ExcecaoCMS excecao) {
				throw excecao;
			} catch (Exception exc) {
				throw new ExcecaoCMS(exc);
			}
		}
		return null;
	}

	/**
	 * Finalization entry point: validates the context for finalization, then dispatches on the
	 * operation type, with plain signatures as the default.
	 */
	@Override
	public final List<InputStream> finalizarAssinatura(final ContextoAssinaturaAbstract context) throws ExcecaoCMS {
		final ContextoAssinaturaCades ctx = validarContextoFinalizacao(context);
		switch (ctx.getTipoOperacao()) {
		case Coassinatura:
			return finalizarCoassinatura(ctx);
		case Contra_Assinatura:
			return finalizarContraAssinatura(ctx);
		default:
			return gerarBlocosAssinatura(ctx);
		}
	}

	/**
	 * Turns each signature block into a complete CMS signature. Each one is a copy of a template
	 * container plus a copy of a prototype signer carrying the shared unsigned attributes. Results
	 * are attached when ativo is set and detached otherwise.
	 */
	private List<InputStream> gerarBlocosAssinatura(final ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		try {
			// Registration of contents is repeated here for ADRA and ETSI_LTA profiles, so
			// finalization has the documents even when it runs on a context where they weren't
			// registered.
			if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES &&
					(contexto.getPerfilPolitica() == Perfil.ADRA || contexto.getPerfilPolitica() == Perfil.ETSI_LTA) &&
					contexto.getNumConteudos() == 0 && contexto.getTipoOperacao() == TipoOperacao.Assinatura)
				for (int i = 0; i < contexto.getQuantidadeConteudos(); ++i)
					contexto.adicionarConteudo(contexto.getConteudo(i));

			final List<InputStream> streams = new ArrayList<>();
			// With cosign false these shared attributes come from the counter-signing list and
			// become the prototype signer's unsigned attributes.
			final ASN1EncodableVector atribObrigatorios = montarAtributosObrigatorios(contexto, false);
			// The template is filled once with certificates, CRLs and OCSP data, then copied for
			// each block.
			final ContainerCMS template = new ContainerCMS(contexto);

			// The signer chain is embedded only when the policy lists chainAttrOid among its
			// mandatory unsigned attributes. CRLs and the OCSP response are embedded only for
			// crlAttrOid.
			if (contexto.getPoliticaAssinatura()
					.getAtributosNaoAssinadosObrigatorios()
					.contains(SignatureOids.chainAttrOid.getId()))
				template.addCertificates(contextoAssinador.getCadeia());

			if (contexto.getPoliticaAssinatura()
					.getAtributosNaoAssinadosObrigatorios()
					.contains(SignatureOids.crlAttrOid.getId())) {
				template.addCrls(contextoAssinador.getLCRs());
				template.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}

			// Each block gets its own copy of this prototype, so per-block changes don't touch the
			// prototype.
			final AssinaturaCMS signer = new AssinaturaCMS(contexto);
			signer.unsignedAttributes = atribObrigatorios;
			ContainerCMS signature;
			AssinaturaCMS si;
			// The loop runs over the stored signature blocks, not over the contents.
			final int qBlocosAssinatura = contexto.getQuantidadeBlocoDeAssinaturas();
			for (int i = 0; i < qBlocosAssinatura; ++i) {
				signature = new ContainerCMS(template);
				(si = new AssinaturaCMS(signer)).encryptedDigest = new DEROctetString(contexto.getBlocoAssinatura(i));

				// The hash algorithm is derived per block from the length of the messageDigest
				// attribute and written back to the context. After the loop the context holds the
				// algorithm of the last block.
				final AlgoritmoHash h = hashAlgorithmFromAttributes(si.authenticatedAttributes);
				contexto.setAlgoritmoHash(h);
				signature.addDigestAlgorithm(h);
				si.configureAlgorithms(contexto);
				// The signature value is set again after configureAlgorithms, this time from
				// getBlocoDeAssinatura.
				si.encryptedDigest = new DEROctetString(contexto.getBlocoDeAssinatura(i));

				// Called with cosign false, this adds the timestamp-list attributes to si as
				// unsigned attributes once its signature value is set.
				montarAtributos(contexto, signature, si, i, false);
				signature.addSigner(si);

				// Attached output prefers the registered content for this index and falls back to
				// the second content list.
				if (contexto.ativo) {
					if (contexto.getConteudo(i) != null)
						signature.contentFile = contexto.getConteudo(i);
					else
						signature.contentFile = contexto.getConteudo2(i);
					streams.add(signature.buildAttachedSignature(true));
				} else streams.add(signature.buildDetachedSignature());
			}
			// Temporary files are deleted on success as well as on failure.
			contexto.apagarArquivos();
			return streams;
		} catch (ExcecaoCMS es) {
			contexto.apagarArquivos();
			throw es;
		}
	}

	/**
	 * Reads the first value of the messageDigest attribute as an octet string and maps its length
	 * to an algorithm. The attribute must be present, or this throws.
	 */
	private static AlgoritmoHash hashAlgorithmFromAttributes(final ASN1Set attributes) {
		return hashAlgorithmFromDigest(((DEROctetString) ((new AttributeTable(attributes))
				.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest).getAttrValues().getObjectAt(0))).getOctets());
	}

	/**
	 * Finalizes co-signatures: each new container starts from the template, the existing signature
	 * is read from the content at the same index, and the new signer is added beside the existing
	 * ones.
	 */
	private List<InputStream> finalizarCoassinatura(final ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		try {
			final List<InputStream> s = new ArrayList<>();
			// Shared unsigned attributes come from the counter-signing list, as in plain
			// finalization.
			final ASN1EncodableVector atributos = montarAtributosObrigatorios(contexto, false);
			final ContainerCMS template = new ContainerCMS(contexto);

			if (contexto.getPoliticaAssinatura()
					.getAtributosNaoAssinadosObrigatorios()
					.contains(SignatureOids.chainAttrOid.getId()))
				template.addCertificates(contextoAssinador.getCadeia());

			if (contexto.getPoliticaAssinatura()
					.getAtributosNaoAssinadosObrigatorios()
					.contains(SignatureOids.crlAttrOid.getId())) {
				template.addCrls(contextoAssinador.getLCRs());
				template.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}

			final AssinaturaCMS signer = new AssinaturaCMS(contexto);
			signer.unsignedAttributes = atributos;
			ContainerCMS sig;
			InputStream is;
			AssinaturaCMS si;
			final int qBlocosAssinaturas = contexto.getQuantidadeBlocoDeAssinaturas();

			for (int i = 0; i < qBlocosAssinaturas; ++i) {
				// addSignature merges the existing signers, and possibly the embedded content,
				// into the copied template.
				sig = new ContainerCMS(template);
				is = contexto.getConteudo(i).getInputStream();
				sig.addSignature(is);
				IOUtils.closeQuietly(is);

				(si = new AssinaturaCMS(signer)).encryptedDigest = new DEROctetString(contexto.getBlocoAssinatura(i));

				// The algorithm is taken from this block's messageDigest length and stored in the
				// context before the signer's algorithms are configured.
				final AlgoritmoHash h = hashAlgorithmFromAttributes(si.authenticatedAttributes);
				contexto.setAlgoritmoHash(h);

				sig.addDigestAlgorithm(h);
				si.configureAlgorithms(contexto);
				si.encryptedDigest = new DEROctetString(contexto.getBlocoDeAssinatura(i));

				montarAtributos(contexto, sig, si, i, false);
				sig.addSigner(si);

				// In attached mode an embedded document from the existing signature is kept;
				// otherwise the second content for this index is used.
				if (contexto.ativo) {
					if (sig.contentFile == null)
						sig.contentFile = contexto.getConteudo2(i);
					s.add(sig.buildAttachedSignature(true));
				} else s.add(sig.buildDetachedSignature());
			}
			contexto.apagarArquivos();
			return s;
		} catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
	}

	/**
	 * Finalizes counter-signatures by attaching one new signer to each existing signer, in the
	 * same content-then-signer order used at initialization.
	 */
	private List<InputStream> finalizarContraAssinatura(final ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		try {
			final List<InputStream> s = new ArrayList<>();
			final ASN1EncodableVector atributos = montarAtributosObrigatorios(contexto, false);
			final ContainerCMS template = new ContainerCMS(contexto);

			if (contexto.getPoliticaAssinatura()
					.getAtributosNaoAssinadosObrigatorios()
					.contains(SignatureOids.chainAttrOid.getId()))
				template.addCertificates(contextoAssinador.getCadeia());

			if (contexto.getPoliticaAssinatura()
					.getAtributosNaoAssinadosObrigatorios()
					.contains(SignatureOids.crlAttrOid.getId())) {
				template.addCrls(contextoAssinador.getLCRs());
				template.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}

			final AssinaturaCMS signer = new AssinaturaCMS(contexto);
			signer.unsignedAttributes = atributos;
			ContainerCMS sig;
			InputStream is;
			// f counts blocks across all contents. With 2 signers in content 0 and 1 in content 1,
			// the blocks used are 0 and 1, then 2.
			int f = 0;

			for (int i = 0; i < contexto.getQuantidadeConteudos(); ++i) {
				sig = new ContainerCMS(template);
				is = contexto.getConteudo(i).getInputStream();
				sig.addSignature(is);
				IOUtils.closeQuietly(is);

				// The signer count is read from the re-parsed container and must match the count
				// seen at initialization, or block indexes drift.
				final int n = sig.signers.size();
				for (int j = 0; j < n; ++j, ++f) {
					AssinaturaCMS si;
					(si = new AssinaturaCMS(signer)).encryptedDigest = new DEROctetString(contexto.getBlocoAssinatura(f));

					final AlgoritmoHash h = hashAlgorithmFromAttributes(si.authenticatedAttributes);
					contexto.setAlgoritmoHash(h);
					sig.addDigestAlgorithm(h);
					si.configureAlgorithms(contexto);
					si.encryptedDigest = new DEROctetString(contexto.getBlocoDeAssinatura(f));

					montarAtributos(contexto, sig, si, f, false);
					// The new signer is stored as a countersignature of the j-th existing signer
					// instead of being added as a top-level signer.
					sig.signers.get(j).counterSignatures.add(si);
				}

				// One output stream is produced per content, holding all of that content's new
				// countersignatures.
				if (contexto.ativo) {
					if (sig.contentFile == null)
						sig.contentFile = contexto.getConteudo2(i);
					s.add(sig.buildAttachedSignature(true));
				} else s.add(sig.buildDetachedSignature());
			}
			contexto.apagarArquivos();
			return s;
		} catch (ExcecaoCMS excecao) {
			contexto.apagarArquivos();
			throw excecao;
		}
	}

	/**
	 * Repeats the context, installation, certificate and policy checks for finalization, then
	 * requires a hash algorithm, a policy and at least one signature block. It also requires
	 * documents in attached or multi-signer modes, and loads the chain and CRLs, rewrapping signer
	 * errors as ExcecaoCMS.
	 */
	private ContextoAssinaturaCades validarContextoFinalizacao(final ContextoAssinaturaAbstract c) throws ExcecaoCMS {
		if (c == null || !(c instanceof ContextoAssinaturaCades))
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");

		validarInstalacaoCades(c);

		final ContextoAssinaturaCades config = (ContextoAssinaturaCades) c;

		try {
			validarCertificado(config.getCertificado());
		} catch (ExcecaoSigner e) {
			throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
		}

		try {
			validarPolitica(config);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
		}

		// The algorithm must already be in the context, either from initialization or from the
		// digest fallback in validarPolitica.
		if (config.getAlgoritmoHash() == null)
			throw new ExcecaoCMS("excecao.signer.cms.finalizar.algoritmo.ausente");

		if (config.getPoliticaAssinatura() == null)
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.politica.ausente");
		// Without signature blocks there is nothing to assemble.
		if (config.getQuantidadeBlocoDeAssinaturas() == 0)
			throw new ExcecaoCMS("excecao.signer.cms.finalizar.assinaturas.ausentes");
		// An attached plain signature needs a document in either content collection.
		if (config.ativo && config.getTipoOperacao() == TipoOperacao.Assinatura && config.getQuantidadeConteudos() == 0 && config.getNumConteudos() == 0)
			throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		// Co-signing and counter-signing always need the existing signatures as contents.
		if ((config.getTipoOperacao() == TipoOperacao.Coassinatura ||
				config.getTipoOperacao() == TipoOperacao.Contra_Assinatura) && config.getQuantidadeConteudos() == 0)
			throw new ExcecaoCMS("excecao.signer.cms.conteudos.ausentes");
		// Any ExcecaoSigner from getCadeiaLCR is rethrown as ExcecaoCMS with the same key, before
		// any container is built.
		try {
			getCadeiaLCR(config);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
		}

		return config;
	}

	/**
	 * Checks that the CAdES attribute generators can be built. It looks up by reflection the
	 * five-argument constructor that criarAtributo requires, using AtributoPoliticaAssinatura as
	 * the probe, and reports an invalid installation if it is absent.
	 */
	private static void validarInstalacaoCades(final ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		// Non-CAdES basic profiles don't need the CAdES attribute classes
		if (!(contexto.getPoliticaAssinatura() != null &&
				contexto.getPoliticaAssinatura().getPadrao() == Padrao.CADES) &&
				contexto.getPerfilPolitica().isBasica())
			return;

		// Only AtributoPoliticaAssinatura is probed; the other generator classes are checked only
		// when criarAtributo first reaches them.
		try {
			AtributoPoliticaAssinatura.class.getConstructor(ContextoAssinaturaCades.class, ContextoAssinador.class,
					ContainerCMS.class, AssinaturaCMS.class, int.class);
		} catch (NoSuchMethodException exc) {
			throw new ExcecaoCMS("excecao.signer.cms.instalacao.invalida");
		}
	}

}
