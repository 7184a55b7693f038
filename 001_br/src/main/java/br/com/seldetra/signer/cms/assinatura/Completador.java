/*
 * Adds unsigned attributes to existing CMS signatures: signature timestamps, certificate and
 * revocation references and values, archive timestamps and policy-specific attributes. Each public
 * method parses the signature into a CmsSignatureBuilder, handles every counter-signer before the
 * signer holding it, and re-encodes the result attached or detached as it came. Stamping adds only
 * signature timestamps. Completing gives a signer with a recognised policy its mandatory
 * attributes, then the requested options in a fixed order; other signers get the requested chain,
 * CRLs and timestamps. The requested options, the revocation data type and the shared
 * ContextoAssinador are read at every step.
 */
package br.com.seldetra.signer.cms.assinatura;

import br.com.seldetra.signer.base.assinatura.CompletadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.AtributoOpcional;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsPolicyBasic;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CadesPolicyB;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.SignatureTimestampGenerator;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.BryOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.SignaturePolicyInfo;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CertValuesAttributeGenerator;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CertificateRefsAttribute;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.EscTimeStampAttribute;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.PadesLpaArtifactAttribute;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.PadesLpaSignatureAttribute;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.SignaturePolicyAttribute;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.RevocationRefsAttribute;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.RevocationValuesAttribute;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.DocumentDigestStamp;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoSignatureTimeStampToken;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.util.CMSUtil;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Classe que provê métodos para incrementar assinaturas já realizadas, em
 * qualquer padrão de assinatura CMS.
 */
public class Completador extends CompletadorAbstract {

	/**
	 * Keeps the signing services used throughout as this.contexto: chain building, CRL and OCSP
	 * lookup, timestamp requests and the verification date, which the completion methods set per
	 * signer.
	 */
	public Completador(ContextoAssinador contexto) {
		this.contexto = contexto;
	}

	/**
	 * Completa toda a cadeia do documento assinado, adicionando os valores de
	 * revogação e a cadeia de certificados.
	 *
	 * @param inputStream A assinatura a ser completada
	 * @return InputStream com o conteúdo assinado completado
	 * @throws ExcecaoCMS
	 */
	@Override
	public InputStream completarAssinatura(final InputStream inputStream) throws ExcecaoCMS {
		// A null document leaves the builder's signed content as it was parsed from the signature.
		return completeWithDocument(inputStream, null);
	}

	/**
	 * Completa a assinatura com os atributos de valores de revogação necessário
	 * para se tornar uma padrão ADRA e informando o documento para realizar o
	 * cálculo hash para adicionar no carimbo.
	 *
	 * @param inputStream - A assinatura a ser adicionada o carimbo.
	 * @param arquivoOriginal - O documento original da assinatura.
	 * @return InputStream assinatura ADRA completa.
	 * @throws ExcecaoCMS
	 */
	public InputStream completarAssinaturaADRADetached(final InputStream inputStream, final InputStream arquivoOriginal)
			throws ExcecaoCMS {
		// The original document replaces the builder's signed content, so generators that hash the
		// content can work on a detached signature; it is closed again once all signers are done.
		return completeWithDocument(inputStream, arquivoOriginal);
	}

	/**
	 * Adiciona um atributo de carimbo baseado nas assinaturas do documento.
	 *
	 * @param inputStream A assinatura a ser completada
	 * @return InputStream com o conteúdo assinado completado
	 * @throws ExcecaoSigner
	 */
	@Override
	public InputStream adicionarCarimboDeAssinatura(final InputStream inputStream) throws ExcecaoSigner {
		// substituirCarimbo decides whether signers that already carry a valid signature timestamp
		// are stamped again or counted as skipped.
		return completeStream(inputStream, substituirCarimbo);
	}

	/**
	 * Looks only at the first signature timestamp; it counts as valid when the full timestamp
	 * check returns a status whose ordinal is 0 or 1, so any later status makes the signer
	 * eligible for a new timestamp.
	 */
	private boolean hasValidTimestamp(CmsSignerInfo signerInfo) {
		List<Carimbo> carimbos = signerInfo.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		if (!carimbos.isEmpty() && (carimbos.get(0) instanceof Carimbo)) {
			Carimbo carimbo = carimbos.get(0);
			if (verificadorCarimbo.verificarCarimboCompleto(carimbo, null).getStatusVerificacao().ordinal() <= 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Timestamps a basic signer: the basic policy and profile are set, the signer's unsigned
	 * attributes are emptied, and the token requested over the hash of the signature value, with
	 * the signer's own hash algorithm, becomes the single signatureTimeStampToken attribute.
	 */
	private void addTimestampToken(ContextoAssinaturaCMS contexto, CmsSignerInfo signerInfo)
			throws ExcecaoX509, ExcecaoSigner, IOException {
		contexto.setPoliticaAssinatura(new CmsPolicyBasic(null));
		contexto.setPerfilPolitica(Perfil.BASICA);
		signerInfo.unsignedAttributes = new ASN1EncodableVector();
		final CMSSignedData signedData = this.contexto.gerarCarimbo(contexto,
				X509Util.calcularHash(signerInfo.getHashAlgorithm(), signerInfo.signerInformation.getSignature()));
		final ASN1InputStream asn1is = new ASN1InputStream(signedData.getEncoded());
		asn1is.close();
		final ContentInfo tsToken = ContentInfo.getInstance(asn1is.readObject());
		signerInfo.addAttribute(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(tsToken)));
	}

	/**
	 * Timestamps a signer with a policy. A policy OID containing the prefix 2.16.76.1.7.1. is
	 * resolved through the CAdES policy manager; any other signer, or one without a policy, falls
	 * back to the ETSI policy for perfilAssinaturaETSI. The policy's profile drives
	 * GeracaoSignatureTimeStampToken, and its attribute replaces all unsigned attributes.
	 */
	private void addSignatureTimestamp(ContextoAssinaturaCMS contexto, CmsSignerInfo signerInfo,
			CmsSignatureBuilder documentoAssinado) throws ExcecaoSigner {
		PoliticaAssinatura politica = null;

		contexto.setGerarAssinaturaCompleta(false);
		signerInfo.unsignedAttributes = new ASN1EncodableVector();

		SignaturePolicyInfo politicaInfo = signerInfo.getSignaturePolicy();
		if (politicaInfo != null && politicaInfo.policyId.contains("2.16.76.1.7.1.")) {
			politica = GerenciadorLPA.getInstance(Padrao.CADES).getLPA(Padrao.CADES)
					.getPoliticaAssinatura(politicaInfo.policyId);
		} else {
			politica = politicasETSI.get(perfilAssinaturaETSI);
		}
		contexto.setPoliticaAssinatura(politica);
		contexto.setPerfilPolitica(politica.getPerfil());
		signerInfo.unsignedAttributes = new ASN1EncodableVector();
		Attribute carimbo = new GeracaoSignatureTimeStampToken(contexto, this.contexto, documentoAssinado, signerInfo, 0)
				.gerarAtributo();
		signerInfo.addAttribute(carimbo);
	}

	/**
	 * Adiciona um carimbo de assinatura ao assinante informado.
	 *
	 * @param carimbar Se verdadeiro, carimba mesmo que já exista um carimbo válido
	 * @param signerInfo O assinante a ser carimbado
	 * @param signatureBuilder A assinatura que contém o assinante
	 * @return false se o assinante já possuía um carimbo válido e nada foi feito
	 * @throws ExcecaoSigner
	 */
	private boolean completeSignerInfo(final boolean carimbar, final CmsSignerInfo signerInfo,
			final CmsSignatureBuilder signatureBuilder) throws ExcecaoX509, ExcecaoSigner, IOException {

		// With carimbar false, a signer already holding a valid timestamp is left untouched and
		// reported as skipped.
		if (!carimbar && hasValidTimestamp(signerInfo)) {
			return false;
		}

		// A certificate whose end date is before the current time is rejected, even if it was
		// valid when the signature was made.
		Date diferenca = new Date(System.currentTimeMillis());
		if (signerInfo.certificate.getDataTermino().before(diferenca)) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
		}
		// Each signer gets its own context built from its certificate, hash algorithm and
		// signature value, with the ADRT profile to start; both branches below then replace the
		// policy and the profile.
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(signerInfo.certificate, Perfil.ADRT);
		contexto.setAlgoritmoHash(signerInfo.getHashAlgorithm());
		contexto.addBlocoDeAssinatura(signerInfo.signerInformation.getSignature());
		// Basic signers get a bare timestamp token; all others get one generated under their
		// policy.
		if (signerInfo.isBasicSignature()) {
			addTimestampToken(contexto, signerInfo);
		} else {
			addSignatureTimestamp(contexto, signerInfo, signatureBuilder);
		}
		return true;
	}

	/**
	 * Adiciona carimbos de assinatura a todas as assinaturas de um documento CMS.
	 *
	 * @param assinatura Conteúdo da assinatura
	 * @param carimbar Se verdadeiro, carimba também assinaturas que já possuem carimbo válido
	 * @return Assinatura com os carimbos acrescentados
	 * @throws ExcecaoSigner
	 */
	private InputStream completeStream(final InputStream assinatura, final boolean carimbar) throws ExcecaoSigner {
		// Counts both top-level signers and their counter-signers; when every one of them is
		// skipped, nothing was added and the call fails. Example: two signers, one with a
		// counter-signer, gives 3; three skips throw, two do not.
		int ignorados = 0;
		int totalAssinaturas = 0;
		try {
			CmsSignatureBuilder builder = new CmsSignatureBuilder(assinatura, true);

			totalAssinaturas += builder.signerInfos.size();
			for (CmsSignerInfo signerInfo : builder.signerInfos) {
				totalAssinaturas += signerInfo.counterSigners.size();
				// Counter-signers are stamped before the signer that holds them.
				for(CmsSignerInfo coSignerInfo : signerInfo.counterSigners) {
					if (!completeSignerInfo(carimbar, coSignerInfo, builder)) {
						ignorados++;
					}
				}
				if (!completeSignerInfo(carimbar, signerInfo, builder)) {
					ignorados++;
				}
			}
			// This ExcecaoCMS is itself caught below and wrapped under the general completion key,
			// so callers receive it as the cause.
			if (totalAssinaturas == ignorados) {
				throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo.existente");
			}
			// The output keeps the input's form: attached signatures are regenerated with their
			// content, detached ones without it.
			return (builder.attached) ? builder.generateAttachedSignature(true) : builder.generateDetachedSignature();
		} catch (Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cms.completar", ex);
		}
	}

	/**
	 * Completa a assinatura de acordo com os atributos a serem adicionados
	 * informados pelo usuário.
	 *
	 * @param assinatura Conteúdo da assinatura
	 * @param documento Documento de origem da assinatura, ou null
	 * @return Assinatura com valores de revogação e carimbo de assinatura
	 * acrescentados
	 */
	private InputStream completeWithDocument(final InputStream assinatura, final InputStream documento)
			throws ExcecaoCMS {
		CmsSignatureBuilder builder = null;
		try {
			builder = new CmsSignatureBuilder(assinatura, true);
			if (documento != null) {
				// The document is wrapped by CMSUtil's file handler and stays open while all
				// signers are completed.
				builder.signedContent = new CMSUtil().getFileHandler(documento);
			}
			for (CmsSignerInfo signerInfo : builder.signerInfos) {

				for (CmsSignerInfo coSignerInfo : signerInfo.counterSigners) {

					// Each counter-signer takes the basic or the policy path by its own type,
					// independently of its parent.
					if (coSignerInfo.isBasicSignature()) {
						completeBasicSigner(builder, coSignerInfo);
					} else {
						completeSignerAttributes(builder, coSignerInfo);
					}

				}

				if (signerInfo.isBasicSignature()) {
					completeBasicSigner(builder, signerInfo);
				} else {
					completeSignerAttributes(builder, signerInfo);
				}
			}
			// Only a handler opened here is closed and cleared before encoding; content parsed
			// from the signature itself is left alone.
			if (documento != null) {
				builder.signedContent.closeQuietly();
				builder.signedContent = null;
			}

			return (builder.attached) ? builder.generateAttachedSignature(true) : builder.generateDetachedSignature();
		} catch (Exception ex) {
			// On failure the handler opened here is closed before the error is wrapped; builder is
			// still null if parsing failed.
			if (documento != null && builder != null && builder.signedContent != null) {
				builder.signedContent.closeQuietly();
			}
			throw new ExcecaoCMS("excecao.signer.cms.completar", ex);
		}
	}

	/**
	 * Completa um assinante com política: adiciona os atributos não assinados
	 * obrigatórios da política e depois os opcionais pedidos.
	 */
	private void completeSignerAttributes(final CmsSignatureBuilder build, final CmsSignerInfo signerInfo)
			throws Exception {
		boolean timestampExisting = false;
		Date dataDeReferenciaParaVerificacacao = new Date();
		Carimbo carimbo = null;
		ContextoAssinaturaCMS contexto;
		PoliticaAssinatura politica = null;
		boolean carimboExpirado = false;

		// A signer that already holds a timestamp under either of these OIDs is refused; the first
		// is the OID this class writes for CARIMBO_ARQUIVAMENTO.
		if (!signerInfo.getTimeStamps(BryOids.aaAttribute48).isEmpty()
				|| !signerInfo.getTimeStamps(BryOids.etsi1733Oid4).isEmpty()) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.adra");
		}
		// With a valid signature timestamp, its time becomes the reference date for verification,
		// and a certificate that had already expired at that time is refused.
		if (hasValidTimestamp(signerInfo)) {
			timestampExisting = true;
			List<Carimbo> carimbos = signerInfo.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			carimbo = carimbos.get(0);
			dataDeReferenciaParaVerificacacao = carimbo.getDataCarimbo();
			if (signerInfo.certificate.getDataTermino().before(carimbo.getDataCarimbo())) {
				carimboExpirado = true;
			}
		}
		// The current date is checked too, so a certificate that has expired by now is refused
		// even when its timestamp predates the expiry.
		if ((carimboExpirado) || (signerInfo.certificate.getDataTermino().before(new Date()))) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
		}
		final SignaturePolicyInfo spInfo = signerInfo.getSignaturePolicy();
		// The profile starts null and is set from the policy only on the policy branch; the other
		// branch sets just a CadesPolicyB.
		contexto = new ContextoAssinaturaCMS(signerInfo.certificate, null);
		contexto.setAlgoritmoHash(signerInfo.getHashAlgorithm());
		contexto.addBlocoDeAssinatura(signerInfo.signerInformation.getSignature());
		contexto.setAttached(build.attached);
		// This is the builder's signed content, which is the supplied document when one was given.
		contexto.addDocumentoOriginal(build.signedContent);
		contexto.setTipoDadosRevogacao(tipoDadosRevogacao);
		// The verification date is kept on the shared ContextoAssinador, so it stays set for later
		// steps until another signer sets its own.
		this.contexto.setDataVerificacao(dataDeReferenciaParaVerificacacao);
		// Every existing unsigned attribute is discarded, and the attributes are rebuilt below;
		// addExistingAttributes puts back those this completion does not generate again.
		signerInfo.unsignedAttributes = new ASN1EncodableVector();
		// Fails before any attribute is generated when the CRLs do not cover the signer's chain;
		// the same check runs again before each attribute.
		ensureCompleteChain(contexto);
		// Only policy OIDs containing this prefix use the policy's mandatory list; any other
		// signer, including one with no policy, takes the optional-attributes path.
		if (spInfo != null && spInfo.policyId.contains("2.16.76.1.7.1.")) {
			politica = GerenciadorLPA.getInstance(Padrao.CADES).getLPA(Padrao.CADES).getPoliticaAssinatura(spInfo.policyId);
			contexto.setPerfilPolitica(politica.getPerfil());
			contexto.setPoliticaAssinatura(politica);
			contexto.setVersaoPolitica(politica.getVersao());
			// The attributes the signer already has are kept, except those that the policy or the
			// requested options generate again. They go in first, so the timestamps added below
			// cover them.
			List<String> gerados = new ArrayList<String>(politica.getAtributosNaoAssinadosObrigatorios());
			for (AtributoOpcional atributo : this.opcionais) {
				gerados.add(atributo.getOid());
			}
			addExistingAttributes(signerInfo, gerados);
			List<AtributoOpcional> oidsAdicionados = new ArrayList<AtributoOpcional>();
			// Mandatory attributes go in the policy's own order. The returned option tells which
			// requested option each one satisfies; OIDs with no matching option return null.
			for (String oid : politica.getAtributosNaoAssinadosObrigatorios()) {
				ensureCompleteChain(contexto);
				AtributoOpcional atributoInserido = addUnsignedAttribute(build, signerInfo, timestampExisting,
						carimbo, politica, contexto, oid);
				oidsAdicionados.add(atributoInserido);
			}

			// Mandatory attributes are dropped so they are not added twice. The removal is made on
			// a copy, so later signers still see the full requested list.
			List<AtributoOpcional> restantes = new ArrayList<AtributoOpcional>(this.opcionais);
			restantes.removeAll(oidsAdicionados);
			// The remaining options are put in the fixed order filterOptionalAttributes defines,
			// whatever order the caller gave them in.
			List<AtributoOpcional> opcionaisFiltrados = filterOptionalAttributes(restantes);

			// The emptiness check is made on the unfiltered list; filtering can only drop options
			// outside its fixed set.
			if (!restantes.isEmpty()) {
				for (AtributoOpcional atributo : opcionaisFiltrados) {
					ensureCompleteChain(contexto);
					addUnsignedAttribute(build, signerInfo, timestampExisting, carimbo, politica, contexto, atributo.getOid());
				}
			}
		} else {
			contexto.setPoliticaAssinatura(new CadesPolicyB(null));
			// Without a recognised policy, the signer goes through the same chain, CRL and
			// timestamp steps as a basic signer, plus an optional archive timestamp.
			addOptionalAttributes(build, signerInfo.certificate, contexto, signerInfo, timestampExisting, carimbo);
		}
	}

	private void addOptionalAttributes(final CmsSignatureBuilder build, final X509Certificado certificado,
			ContextoAssinaturaCMS contexto, final CmsSignerInfo signerInfo, final boolean timestampExisting,
			final Carimbo carimbo) throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {
		List<X509Certificado> certificadosIcp = null;
		// An empty request passes. A non-empty one must include at least one of these four
		// options, otherwise the message lists every requested name with the trailing ", " cut
		// off. Example: [REFERENCIA_CERTIFICADOS, CARIMBO_REFERENCIAS] gives
		// "REFERENCIA_CERTIFICADOS, CARIMBO_REFERENCIAS".
		if (!this.opcionais.isEmpty()
				&& !this.opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)
				&& !this.opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)
				&& !this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)
				&& !this.opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
			StringBuilder atributos = new StringBuilder();
			for (AtributoOpcional atributo : this.opcionais) {
				atributos.append(atributo.name() + ", ");
			}
			throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.etsi",
					atributos.toString().substring(0, atributos.toString().length() - 2));
		}
		// The chain is fetched whatever the options, because the CRL step below needs it as well.
		certificadosIcp = buildCertificateChain(build, certificado);

		// The signer's certificate is put first, so CRLs are fetched for it and for every chain
		// certificate; they go into the builder's CRL set, not into the signer's attributes.
		if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			certificadosIcp.add(0, certificado);
			build.addCrls(this.contexto.getLCRs(certificadosIcp));
		}
		// The signature timestamp is handled before the archive timestamp, so the archive
		// timestamp is made after it. The attributes the signer already had follow the signature
		// timestamp, so the archive timestamp covers them too.
		addTimestampOrExisting(build, signerInfo, carimbo, timestampExisting);
		addExistingAttributes(signerInfo, Collections.<String>emptyList());
		// The archive attribute is generated with the current date as the verification date,
		// replacing the timestamp-based date set earlier.
		if (this.opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
			this.contexto.setDataVerificacao(new Date());
			Attribute carimboArquivamento = new SignatureTimestampGenerator(contexto, this.contexto, build, signerInfo).gerarAtributo();
			signerInfo.addAttribute(carimboArquivamento);
		}
	}

	/**
	 * Returns the known options found in the request, in a fixed order from signature timestamp to
	 * archive timestamp. Duplicates collapse to one entry, and options outside these seven are
	 * dropped. Example: [CARIMBO_ARQUIVAMENTO, VALORES_REVOGACAO, CARIMBO_ASSINATURA] gives
	 * [CARIMBO_ASSINATURA, VALORES_REVOGACAO, CARIMBO_ARQUIVAMENTO].
	 */
	private static List<AtributoOpcional> filterOptionalAttributes(final List<AtributoOpcional> atributosRequisitados) {
		final List<AtributoOpcional> opcionaisFiltrados = new ArrayList<AtributoOpcional>();
		if (atributosRequisitados.contains(AtributoOpcional.CARIMBO_ASSINATURA)) {
			opcionaisFiltrados.add(AtributoOpcional.CARIMBO_ASSINATURA);
		}

		if (atributosRequisitados.contains(AtributoOpcional.REFERENCIA_CERTIFICADOS)) {
			opcionaisFiltrados.add(AtributoOpcional.REFERENCIA_CERTIFICADOS);
		}

		if (atributosRequisitados.contains(AtributoOpcional.REFERENCIA_REVOGACAO)) {
			opcionaisFiltrados.add(AtributoOpcional.REFERENCIA_REVOGACAO);
		}

		if (atributosRequisitados.contains(AtributoOpcional.CARIMBO_REFERENCIAS)) {
			opcionaisFiltrados.add(AtributoOpcional.CARIMBO_REFERENCIAS);
		}

		if (atributosRequisitados.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
			opcionaisFiltrados.add(AtributoOpcional.VALORES_CERTIFICADOS);
		}

		if (atributosRequisitados.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			opcionaisFiltrados.add(AtributoOpcional.VALORES_REVOGACAO);
		}

		if (atributosRequisitados.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
			opcionaisFiltrados.add(AtributoOpcional.CARIMBO_ARQUIVAMENTO);
		}

		return opcionaisFiltrados;
	}

	/**
	 * Generates the attribute for one OID and appends it to the signer. References and values are
	 * added as generated. Timestamps are either generated or taken from the existing token, then
	 * rebuilt by buildTimestampAttribute so they carry their own references and values. Returns
	 * the option the OID stands for, or null for the three policy-specific attributes, which are
	 * still added, and for any unknown OID, which adds nothing.
	 */
	private AtributoOpcional addUnsignedAttribute(final CmsSignatureBuilder build, final CmsSignerInfo signerInfo,
			final boolean timestampExisting, final Carimbo carimbo, final PoliticaAssinatura politica,
			final ContextoAssinaturaCMS contexto, final String oid) throws ExcecaoCMS, IOException {
		if (PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().equals(oid)) {
			signerInfo.addAttribute(new CertificateRefsAttribute(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.REFERENCIA_CERTIFICADOS;

		} else if (PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().equals(oid)) {
			signerInfo.addAttribute(new RevocationRefsAttribute(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.REFERENCIA_REVOGACAO;

		} else if (PKCSObjectIdentifiers.id_aa_ets_certValues.getId().equals(oid)) {
			signerInfo.addAttribute(new CertValuesAttributeGenerator(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.VALORES_CERTIFICADOS;

		} else if (PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().equals(oid)) {
			signerInfo.addAttribute(new RevocationValuesAttribute(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.VALORES_REVOGACAO;

		} else if (BryOids.bryOid50.getId().equals(oid)) {
			signerInfo.addAttribute(new PadesLpaArtifactAttribute(contexto, this.contexto, build, signerInfo).gerarAtributo());

		} else if (BryOids.bryOid51.getId().equals(oid)) {
			signerInfo.addAttribute(new PadesLpaSignatureAttribute(contexto, this.contexto, build, signerInfo).gerarAtributo());
		} else if (BryOids.bryOid49.getId().equals(oid)) {
			signerInfo.addAttribute(new SignaturePolicyAttribute(contexto, this.contexto, build, signerInfo).gerarAtributo());

		} else {
			if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().equals(oid)) {
				// A new token is generated only when no valid one exists; otherwise the existing
				// token's bytes are reused, so the timestamp time stays unchanged.
				if (!timestampExisting) {
					byte[] sigtst = new GeracaoSignatureTimeStampToken(contexto, this.contexto, build, signerInfo, 0)
							.gerarAtributo().getAttrValues().getObjectAt(0).getDERObject().getEncoded();
					signerInfo.addAttribute(buildTimestampAttribute(signerInfo, sigtst, politica,
							PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));

				} else {
					signerInfo.addAttribute(buildTimestampAttribute(signerInfo, carimbo.getCMSSignedData().getEncoded(), politica,
							PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
				}
				return AtributoOpcional.CARIMBO_ASSINATURA;

			} else if (PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().equals(oid)) {
				// The escTimeStamp token is generated for this signer and then rebuilt in the same
				// way as the signature timestamp.
				byte[] signatureTimeStampToken = new EscTimeStampAttribute(contexto, this.contexto, signerInfo)
						.gerarAtributo().getAttrValues().getObjectAt(0).getDERObject().getEncoded();
				signerInfo.addAttribute(buildTimestampAttribute(signerInfo, signatureTimeStampToken, politica,
						PKCSObjectIdentifiers.id_aa_ets_escTimeStamp));

				return AtributoOpcional.CARIMBO_REFERENCIAS;

			} else if (BryOids.aaAttribute48.getId().equals(oid)) {
				// The archive timestamp is verified as of the current date, unlike the reference
				// date taken from an existing timestamp.
				this.contexto.setDataVerificacao(new Date());
				byte[] signatureTimeStampToken = new DocumentDigestStamp(contexto, this.contexto, build, signerInfo)
						.gerarAtributo().getAttrValues().getObjectAt(0).getDERObject().getEncoded();
				signerInfo.addAttribute(buildTimestampAttribute(signerInfo, signatureTimeStampToken, politica,
						BryOids.aaAttribute48));
				return AtributoOpcional.CARIMBO_ARQUIVAMENTO;
			}
		}
		return null;
	}

	/**
	 * Verifica se as LCRs obtidas cobrem toda a cadeia, exceto a raiz
	 * autoassinada. Quando há resposta OCSP, o certificado do assinante não
	 * entra na contagem.
	 *
	 * @throws ExcecaoSigner
	 */
	private void ensureCompleteChain(final ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		boolean estaCompleta = false;
		RespostaOCSP respostaOCSP = null;

		// The first element of the chain is passed as the second argument of the OCSP query for
		// the context's certificate.
		List<X509Certificado> certificados = this.contexto.getCadeia(contexto.getCertificado());

		TipoDadosRevogacao tipoRevogacao = contexto.getTipoDadosRevogacao();
		// With LCR only, OCSP is never queried. Otherwise an OCSP failure is tolerated, except
		// when the type is OCSP, where it propagates.
		if (tipoRevogacao != TipoDadosRevogacao.LCR) {
			try {
				respostaOCSP = this.contexto.getRespostaOCSP(contexto.getCertificado(), certificados.get(0));
			} catch (ExcecaoSigner excecao) {
				if (tipoRevogacao == TipoDadosRevogacao.OCSP) {
					throw excecao;
				}
			}
		}
		if (respostaOCSP == null) {
			certificados.add(0, contexto.getCertificado());
		}
		// Expects one CRL for every certificate but one. Example: a chain of three with no OCSP
		// answer becomes four once the signer is added, so three CRLs are needed; with an OCSP
		// answer the chain stays at three and two CRLs are enough.
		estaCompleta = this.contexto.getLCRs(certificados).size() == certificados.size() - 1;
		if (!estaCompleta) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.lcr.incompleta");
		}
		// On success the signer certificate inserted above is taken out again, leaving the list as
		// getCadeia returned it.
		if (respostaOCSP == null) {
			certificados.remove(0);
		}
	}

	/**
	 * Rebuilds a timestamp token with its own unsigned attributes. The token bytes are parsed as
	 * CMS signed data; its first certificate is taken as the timestamp authority's and its first
	 * signer as the one to complete. That certificate gets a context under the signer's policy and
	 * hash algorithm, its CRL coverage is checked, and references and values are generated for it.
	 * The re-encoded token is returned as a single-valued attribute under the given OID.
	 */
	private Attribute buildTimestampAttribute(final CmsSignerInfo signerInfo, final byte[] documentoAssinado,
			final PoliticaAssinatura politica, final ASN1ObjectIdentifier oid) throws ExcecaoCMS {
		try {
			CMSSignedData content = new CMSSignedData(documentoAssinado);
			X509CertificateHolder holder = (X509CertificateHolder) content.getCertificates().getMatches(null).iterator()
					.next();
			X509Certificado certificaroX509 = new X509Certificado(new ByteArrayInputStream(holder.getEncoded()));
			SignerInformationStore signerStore = content.getSignerInfos();
			Iterator<SignerInformation> iterator = signerStore.getSigners().iterator();
			SignerInformation signerInformation = iterator.next();

			ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(certificaroX509, politica.getPerfil());
			contexto.setAlgoritmoHash(signerInfo.getHashAlgorithm());
			contexto.setPoliticaAssinatura(politica);
			contexto.setVersaoPolitica(politica.getVersao());
			contexto.setTipoDadosRevogacao(tipoDadosRevogacao);

			ASN1EncodableVector unsigned = new ASN1EncodableVector();
			AtributoOpcional attribute = null;
			ensureCompleteChain(contexto);
			List<AtributoOpcional> usados = new ArrayList<>();
			for (String oidObrigatorio : politica.getAtributosNaoAssinadosObrigatorios()) {
				attribute = collectUnsignedAttribute(contexto, unsigned, oidObrigatorio);
				usados.add(attribute);
			}

			// Only options not already produced as mandatory are generated;
			// collectUnsignedAttribute handles just references and values, so any other option
			// adds nothing to the token.
			List<AtributoOpcional> requisitados = new ArrayList<>(this.opcionais);
			this.opcionais.removeAll(usados);

			for (AtributoOpcional atributo : this.opcionais) {
				collectUnsignedAttribute(contexto, unsigned, atributo.getOid());
			}

			// Puts the removed entries back. After this call, the requested list is the same as
			// before it.
			this.opcionais.clear();
			this.opcionais.addAll(requisitados);

			// With nothing generated, the token's signer is left as it was.
			if (unsigned.size() != 0) {
				AttributeTable tabelaNaoAssinados = new AttributeTable(unsigned);
				// Replacing the single signer's unsigned attributes leaves the timestamp signature
				// intact, because unsigned attributes are outside what the authority signed.
				SignerInformation signerInformationtoSign = SignerInformation.replaceUnsignedAttributes(signerInformation, tabelaNaoAssinados);
				Collection<SignerInformation> collection = Collections.singleton(signerInformationtoSign);
				SignerInformationStore newSignerStorebuild = new SignerInformationStore(collection);
				content = CMSSignedData.replaceSigners(content, newSignerStorebuild);
			}

			final ASN1InputStream asn1is = new ASN1InputStream(content.getEncoded());
			final ContentInfo tsToken = ContentInfo.getInstance(asn1is.readObject());
			asn1is.close();
			return new Attribute(oid, new DERSet(tsToken));
		} catch (ExcecaoCMS cms) {
			throw cms;
		} catch (Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo", ex);
		}
	}

	/**
	 * Works like addUnsignedAttribute for the four reference and value OIDs, but collects into the
	 * given vector instead of a signer; other OIDs return null and add nothing.
	 */
	private AtributoOpcional collectUnsignedAttribute(final ContextoAssinaturaCMS contexto, ASN1EncodableVector unsigned,
			final String oidObrigatorio) throws ExcecaoCMS {
		if (PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().equals(oidObrigatorio)) {
			unsigned.add(new CertificateRefsAttribute(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.REFERENCIA_CERTIFICADOS;

		} else if (PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().equals(oidObrigatorio)) {
			unsigned.add(new RevocationRefsAttribute(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.REFERENCIA_REVOGACAO;

		} else if (PKCSObjectIdentifiers.id_aa_ets_certValues.getId().equals(oidObrigatorio)) {
			unsigned.add(new CertValuesAttributeGenerator(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.VALORES_CERTIFICADOS;

		} else if (PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().equals(oidObrigatorio)) {
			unsigned.add(new RevocationValuesAttribute(contexto, this.contexto).gerarAtributo());
			return AtributoOpcional.VALORES_REVOGACAO;
		}
		return null;
	}

	/**
	 * Completa um assinante de assinatura básica com certificados, LCRs e
	 * carimbo de assinatura, conforme os atributos opcionais pedidos.
	 */
	private void completeBasicSigner(final CmsSignatureBuilder build, final CmsSignerInfo signerInfo)
			throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {
		// Basic signers accept an empty request or one containing a timestamp, certificate values
		// or revocation values. The archive timestamp alone is not enough here, unlike the
		// non-policy path, and raises the basic-signature error.
		if (!this.opcionais.isEmpty()
				&& !this.opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)
				&& !this.opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)
				&& !this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			StringBuilder atributos = new StringBuilder();
			for (AtributoOpcional atributo : this.opcionais) {
				atributos.append(atributo.name() + ", ");
			}
			throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.basica",
					atributos.toString().substring(0, atributos.toString().length() - 2));
		}
		// Existing unsigned attributes are cleared. An existing valid timestamp is put back by
		// addTimestampOrExisting, and the other existing attributes by addExistingAttributes.
		signerInfo.unsignedAttributes = new ASN1EncodableVector();
		Carimbo carimbo = null;
		boolean timestampExisting = false;
		boolean carimboExpirado = false;
		Date dataDeReferenciaParaVerificacacao = new Date();
		final X509Certificado certificado = signerInfo.certificate;
		// The chain is fetched before the timestamp and expiry checks, so certificates can enter
		// the builder even if the signer is then refused as expired.
		final List<X509Certificado> certificadosIcp = buildCertificateChain(build, certificado);

		// The same timestamp and expiry rules apply as on the policy path; the timestamp's time
		// becomes the verification date set on the shared context.
		if (hasValidTimestamp(signerInfo)) {
			timestampExisting = true;
			List<Carimbo> carimbos = signerInfo.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			carimbo = carimbos.get(0);
			dataDeReferenciaParaVerificacacao = carimbo.getDataCarimbo();
			if (signerInfo.certificate.getDataTermino().before(carimbo.getDataCarimbo())) {
				carimboExpirado = true;
			}
		}

		if ((carimboExpirado) || (signerInfo.certificate.getDataTermino().before(new Date()))) {
			throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
		}
		this.contexto.setDataVerificacao(dataDeReferenciaParaVerificacacao);

		// The chain list is reused with the signer's certificate put first, so the CRLs cover the
		// signer and its whole chain.
		if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			certificadosIcp.add(0, certificado);
			build.addCrls(this.contexto.getLCRs(certificadosIcp));
		}
		// The timestamp step runs before existing attributes are restored, so a new or reused
		// timestamp is already present and the old one is not put back a second time.
		addTimestampOrExisting(build, signerInfo, carimbo, timestampExisting);
		addExistingAttributes(signerInfo, Collections.<String>emptyList());
	}

	/**
	 * Gera um novo carimbo de assinatura, se pedido e ainda inexistente, ou
	 * reinsere o carimbo existente, adicionando a cadeia e as LCRs do
	 * certificado da carimbadora quando pedidos.
	 */
	private void addTimestampOrExisting(final CmsSignatureBuilder build, final CmsSignerInfo signerInfo,
			final Carimbo carimbo, final boolean timestampExisting)
			throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {
		List<X509Certificado> certificadosIcp;
		// A new timestamp is requested over the hash of the signature value. The authority's chain
		// and, when asked, CRLs for its certificate and chain are added to the builder, not to the
		// token.
		if (this.opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && !timestampExisting) {
			// Clears what the signer holds so far; callers restore older attributes only after
			// this step.
			signerInfo.unsignedAttributes = new ASN1EncodableVector();
			ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(null, Perfil.BASICA);
			contexto.setPoliticaAssinatura(new CmsPolicyBasic(null));
			contexto.setAlgoritmoHash(signerInfo.getHashAlgorithm());
			final CMSSignedData signedData = this.contexto.gerarCarimbo(contexto,
					X509Util.calcularHash(signerInfo.getHashAlgorithm(), signerInfo.signerInformation.getSignature()));
			Carimbo carimboBasico = new Carimbo(new ByteArrayInputStream(signedData.getEncoded()));
			X509Certificado certificado = carimboBasico.getCertificado();

			certificadosIcp = buildCertificateChain(build, certificado);

			if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
				certificadosIcp.add(0, certificado);
				build.addCrls(this.contexto.getLCRs(certificadosIcp));
			}
			final ASN1InputStream asn1is = new ASN1InputStream(signedData.getEncoded());
			asn1is.close();
			final ContentInfo tsToken = ContentInfo.getInstance(asn1is.readObject());
			signerInfo.addAttribute(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(tsToken)));
		} else if (timestampExisting) {
			CMSSignedData signedData = new CMSSignedData(carimbo.getCMSSignedData().getEncoded());
			X509Certificado certificado = carimbo.getCertificado();

			certificadosIcp = buildCertificateChain(build, certificado);

			if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
				certificadosIcp.add(0, certificado);
				build.addCrls(this.contexto.getLCRs(certificadosIcp));
			}
			final ASN1InputStream asn1is = new ASN1InputStream(signedData.getEncoded());
			final ContentInfo tsToken = ContentInfo.getInstance(asn1is.readObject());
			asn1is.close();
			signerInfo.addAttribute(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(tsToken)));
		}
	}

	/**
	 * Puts back the unsigned attributes the signer already had, except the counter-signatures
	 * (written again from counterSigners) and those whose OID this completion generates again: an
	 * OID in gerados, or that of an attribute already added to the signer.
	 */
	private void addExistingAttributes(final CmsSignerInfo signerInfo, final List<String> gerados) {
		// Without existing unsigned attributes there is nothing to restore.
		final AttributeTable existentes = signerInfo.signerInformation.getUnsignedAttributes();
		if (existentes == null) {
			return;
		}
		// The set of already added OIDs is a snapshot taken before the loop, so two existing
		// attributes with the same OID are both put back. Example: an existing timestamp, a
		// counter-signature and one other attribute, with a new timestamp already added, leave
		// only the other attribute to return.
		final AttributeTable adicionados = new AttributeTable(signerInfo.unsignedAttributes);
		final ASN1EncodableVector atributos = existentes.toASN1EncodableVector();
		for (int i = 0; i < atributos.size(); i++) {
			final Attribute atributo = (Attribute) atributos.get(i);
			final ASN1ObjectIdentifier oid = atributo.getAttrType();
			if (!gerados.contains(oid.getId()) && adicionados.get(oid) == null
					&& !PKCSObjectIdentifiers.pkcs_9_at_counterSignature.equals(oid)) {
				signerInfo.addAttribute(atributo);
			}
		}
	}

	/**
	 * A failed chain lookup yields an empty list instead of an error; its certificates are added
	 * to the builder only when VALORES_CERTIFICADOS is requested.
	 */
	private List<X509Certificado> buildCertificateChain(final CmsSignatureBuilder build, final X509Certificado certificado)
			throws ExcecaoCMS {
		List<X509Certificado> certificadosIcp = new ArrayList<>();
		try {
			certificadosIcp = this.contexto.getCadeia(certificado);
		} catch (final Exception e) {
			certificadosIcp = new ArrayList<>();
		}

		if (this.opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
			build.addCertificates(certificadosIcp);
		}

		return certificadosIcp;
	}
}
