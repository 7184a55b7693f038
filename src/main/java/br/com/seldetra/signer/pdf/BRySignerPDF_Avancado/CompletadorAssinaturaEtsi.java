/*
 * Completes CMS signatures by attaching unsigned attributes to every signer and each of its direct
 * counter-signers, then re-encodes the result as attached or detached. These attributes are
 * signature time-stamps, certificate and revocation references or values, and archive time-stamps.
 * completarAssinatura walks the signers through completarComOriginal, sending time-stamp signers
 * to completarSignatarioBasico and all others to completarSignatario. adicionarCarimboDeAssinatura
 * only adds or replaces signature time-stamps, through completarCarimbos. All paths share the
 * inherited opcionais list of requested attributes and the contexto, which supplies chains, CRLs,
 * OCSP and time-stamps and holds the verification date each signer sets before its attributes are
 * generated.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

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
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESBB;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSBasica;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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

public final class CompletadorAssinaturaEtsi extends CompletadorAbstract {

    /**
     * The context is kept in the inherited contexto field and is the source of every chain, CRL,
     * OCSP response and time-stamp this class requests.
     */
    public CompletadorAssinaturaEtsi(final ContextoAssinador _contexto) {
        this.contexto = _contexto;
    }

    /**
     * Passes no original document, so completarComOriginal skips both the temporary stream and its
     * closing.
     */
    public final InputStream completarAssinatura(final InputStream cms) throws ExcecaoCMS {
        return completarComOriginal(cms, null);
    }

    /**
     * The document is copied into a temporary stream on dados for the attribute generators, and it
     * is closed once every signer has been processed, even when one fails.
     */
    private InputStream completarComDocumento(final InputStream cms, final InputStream documento) throws ExcecaoCMS {
        return completarComOriginal(cms, documento);
    }

    // Método responsável por adicionar um novo carimbo de assinatura aos dados de
    // uma assinatura
    public final InputStream adicionarCarimboDeAssinatura(final InputStream fluxoCaimbo) throws ExcecaoSigner {

        // The inherited substituirCarimbo flag forces a new time-stamp even on signers whose
        // existing one still verifies.
        return completarCarimbos(fluxoCaimbo, substituirCarimbo);
    }

    /**
     * Looks only at the first signature-time-stamp value, which must already be a parsed Carimbo.
     * The token counts as valid when its full verification status has ordinal 0 or 1, that is, one
     * of the first two constants of the status enum.
     */
    private boolean hasValidTimeStamp(AssinaturaCMS assin) {
        List<?> atributos;
        Carimbo carimbo;
        if (!(atributos = assin.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)).isEmpty()
                && (atributos.get(0) instanceof Carimbo)
                && verificadorCarimbo.verificarCarimboCompleto(carimbo = (Carimbo) atributos.get(0), null)
                        .getStatusVerificacao().ordinal() <= 1)
            return true;

        return false;
    }

    /**
     * Used for signers that are themselves time-stamp tokens. The context is switched to the basic
     * CMS policy and profile, and the new token is requested over the hash of this signer's
     * signature value, computed with the signer's own hash algorithm.
     */
    private void addSignatureTimeStamp(ContextoAssinaturaCMS ctx, AssinaturaCMS assin)
            throws ExcecaoX509, ExcecaoSigner, IOException {
        ctx.setPoliticaAssinatura(new PoliticaAssinaturaCMSBasica(null));
        ctx.setPerfilPolitica(Perfil.BASICA);

        // Starts from an empty unsigned-attribute vector, so the new token is not added next to an
        // earlier or invalid one.
        assin.atributosNaoAssinados = new ASN1EncodableVector();

        final CMSSignedData timestamp = contexto.gerarCarimbo(ctx,
                X509Util.calcularHash(assin.obterAlgoritmoHash(), assin.signerInformation.getSignature()));

        final ASN1InputStream asn = new ASN1InputStream(timestamp.getEncoded());
        asn.close();

        // The token is re-read as a ContentInfo because the attribute value must carry the whole
        // encoded token rather than the CMSSignedData object.
        final ContentInfo contentInfoCarimbo = ContentInfo.getInstance(asn.readObject());

        assin.adicionarAtributo(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(contentInfoCarimbo)));
    }

    /**
     * Chooses the policy the new time-stamp is built under: the signer's own policy from the CAdES
     * LPA, or else the inherited politicasETSI entry for perfilAssinaturaETSI.
     */
    private void addSignatureAttribute(ContextoAssinaturaCMS ctx, AssinaturaCMS assin, DadosCMS cms)
            throws ExcecaoSigner {
        ctx.setGerarAssinaturaCompleta(false);

        assin.atributosNaoAssinados = new ASN1EncodableVector();

        PolicyIdentifier pId;

        PoliticaAssinatura policy;

        // The match is a substring test, so an identifier such as 2.16.76.1.7.1.1.2.3 selects the
        // LPA lookup; a signer without a policy identifier falls back to the ETSI map.
        if ((pId = assin.getPolicyIdentifier()) != null && pId.policyId.contains("2.16.76.1.7.1."))
            policy = GerenciadorLPA.getInstance(Padrao.CADES).getLPA(Padrao.CADES)
                    .getPoliticaAssinatura(pId.policyId);
        else
            policy = this.politicasETSI.get(this.perfilAssinaturaETSI);

        // Both policy and profile come from the chosen policy, replacing the ADRT profile the
        // caller built the context with.
        ctx.setPoliticaAssinatura(policy);
        ctx.setPerfilPolitica(policy.getPerfil());

        assin.atributosNaoAssinados = new ASN1EncodableVector();

        /** Criando carimbo */
        assin.adicionarAtributo(new AtributoSignatureTimeStamp(ctx, this.contexto, cms, assin, 0).gerar());
    }

    /**
     * Returns true after adding a time-stamp and false when the signer already has a valid one and
     * replacement is off. When a stamp is needed but the certificate's end date is already past,
     * it throws, which aborts completion of every signer.
     */
    private boolean completarSignatarioSeNecessario(boolean isSubstituirCarimbo, AssinaturaCMS assin, DadosCMS cms)
            throws ExcecaoX509, ExcecaoSigner, IOException {

        if (isSubstituirCarimbo || !hasValidTimeStamp(assin)) {

            if (!assin.certificado.getDataTermino().before(new Date())) {

                // ADRT is only a starting profile; both helpers overwrite policy and profile
                // before stamping.
                ContextoAssinaturaCMS ctx = new ContextoAssinaturaCMS(assin.certificado, Perfil.ADRT);
                ctx.setAlgoritmoHash(assin.obterAlgoritmoHash());
                // The signature value is handed to the context as the block the time-stamp covers.
                ctx.addBlocoDeAssinatura(assin.signerInformation.getSignature());

                if (assin.ehCarimbo()) {
                    addSignatureTimeStamp(ctx, assin);
                } else
                    addSignatureAttribute(ctx, assin, cms);

                return true;
            }

            throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
        }

        return false;
    }

    /**
     * Counts every signer and direct counter-signer in total, and each one left untouched in
     * naoEh, completing counter-signers before the signer that holds them.
     */
    private InputStream completarCarimbos(final InputStream cms, boolean isSubstituirCarimbo) throws ExcecaoSigner {
        try {
            final DadosCMS dados = new DadosCMS(cms, true);

            // Quantidade de assinaturas e contraassinaturas
            int total = dados.signerInfos.size(), naoEh = 0;

            for (final AssinaturaCMS assin : dados.signerInfos) {
                total += assin.contraAssinaturas.size();

                for (final AssinaturaCMS assinCounter : assin.contraAssinaturas)
                    if (!completarSignatarioSeNecessario(isSubstituirCarimbo, assinCounter, dados))
                        naoEh++;

                if (!completarSignatarioSeNecessario(isSubstituirCarimbo, assin, dados))
                    naoEh++;
            }

            // Equal counts mean nothing was stamped. Example: two signers, one with a single
            // counter-signer, give total 3; if all three already hold valid stamps and replacement
            // is off, naoEh reaches 3 and this error is raised.
            if (total == naoEh)
                throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo.existente");

            // Signed content present in the parsed CMS is re-embedded; otherwise the output stays
            // detached.
            return dados.hasSignedContent ? dados.generateAttachedSignature(true) : dados.generateDetachedSignature();

        } catch (final Exception ex) {
            // This catch also wraps the ExcecaoCMS thrown above, so callers see the generic
            // completar key with the specific one as its cause.
            throw new ExcecaoCMS("excecao.signer.cms.completar", ex);
        }
    }

    // -----------------//-----------------//-----------------//-----------------
    // Métodos para completar

    private InputStream completarComOriginal(final InputStream cms, final InputStream original) throws ExcecaoCMS {
        // Each direct counter-signer is completed before the signer that holds it. Signers that
        // are time-stamp tokens take the basic path, which accepts fewer attributes.
        try {
            final DadosCMS dados = new DadosCMS(cms, true);

            if (original != null) {
                final DocumentReader documentReader = new DocumentReader();
                dados.originalDocument = DocumentReader.createTempStream(original);
            }

            try {
            for (final AssinaturaCMS assin : dados.signerInfos) {

                for (final AssinaturaCMS assinCounter : assin.contraAssinaturas)
                    if (assinCounter.ehCarimbo())
                        completarSignatarioBasico(dados, assinCounter);
                    else
                        completarSignatario(dados, assinCounter);

                if (assin.ehCarimbo())
                    completarSignatarioBasico(dados, assin);
                else
                    completarSignatario(dados, assin);
            }

            }
            finally {
            // Closing in finally releases the temporary copy even when a signer fails.
            if (original != null) {
                dados.originalDocument.closeQuietly();
                dados.originalDocument = null;
            }
            }

            return dados.hasSignedContent ? dados.generateAttachedSignature(true) : dados.generateDetachedSignature();

        } catch (final Exception ex) {
            // Every failure, including the expiry and policy errors raised by the helpers, reaches
            // callers under the generic completar key with the original as cause.
            throw new ExcecaoCMS("excecao.signer.cms.completar", ex);
        }
    }

    /**
     * Completes an ordinary signer. Signers already holding an archive time-stamp (v2 or v3) are
     * refused. A valid existing signature time-stamp is kept and its time becomes the verification
     * date, and the certificate must still be valid both now and at that stamp time.
     */
    private void completarSignatario(final DadosCMS dados, final AssinaturaCMS assinatura) throws Exception {
        Date dataVerificacao = new Date();
        boolean isCobrir = false;
        Carimbo carimbo = null;
        boolean isCertificadoExpirou = false;

        if (!(assinatura.obterAtributos(AttributeOids.ARCHIVE_TIMESTAMP_V2).isEmpty()
                && assinatura.obterAtributos(AttributeOids.ARCHIVE_TIMESTAMP_V3).isEmpty()))
            throw new ExcecaoCMS("excecao.signer.cms.completar.adra");

        // Verificar se o assinatura possui carimbo.
        if (hasValidTimeStamp(assinatura)) {
            // isCobrir tells the generators to reuse this token rather than request a new one.
            isCobrir = true;
            carimbo = (Carimbo) assinatura.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).get(0);
            dataVerificacao = carimbo.getDataCarimbo();

            if (assinatura.certificado.getDataTermino().before(carimbo.getDataCarimbo()))
                isCertificadoExpirou = true;
        }

        // The certificate must not have ended before the stamp time nor before now, so a stamp
        // made while the certificate was valid does not rescue a certificate that has since ended.
        if (isCertificadoExpirou || assinatura.certificado.getDataTermino().before(new Date()))
            throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");

        final PolicyIdentifier pId = assinatura.getPolicyIdentifier();

        // No profile is given yet; the LPA branch sets one from its policy, and the other branch
        // only sets a policy.
        ContextoAssinaturaCMS ctx = new ContextoAssinaturaCMS(assinatura.certificado, null);
        ctx.setAlgoritmoHash(assinatura.obterAlgoritmoHash());
        ctx.addBlocoDeAssinatura(assinatura.signerInformation.getSignature());
        ctx.setAttached(dados.hasSignedContent);
        ctx.addDocumentoOriginal(dados.originalDocument);
        ctx.setTipoDadosRevogacao(tipoDadosRevogacao);

        // The verification date is set on the shared contexto before any lookup and stays there
        // until the next signer sets its own.
        contexto.setDataVerificacao(dataVerificacao);

        // Unsigned attributes are rebuilt from scratch, so an existing time-stamp survives only by
        // being re-added through isCobrir.
        assinatura.atributosNaoAssinados = new ASN1EncodableVector();
        PoliticaAssinatura politica;

        // Revocation data for the signer must be obtainable before any attribute is built; the
        // same check is repeated before each policy attribute.
        verificarRevogacao(ctx);

        // The same substring test as in addSignatureAttribute selects the LPA policy.
        if (pId != null && pId.policyId.contains("2.16.76.1.7.1.")) {
            politica = GerenciadorLPA.getInstance(Padrao.CADES)
                    .getLPA(Padrao.CADES)
                    .getPoliticaAssinatura(pId.policyId);

            ctx.setPerfilPolitica(politica.getPerfil());
            ctx.setPoliticaAssinatura(politica);
            ctx.setVersaoPolitica(politica.getVersao());

            List<AtributoOpcional> atributosAdicionados = new ArrayList<>();

            // Attributes the policy marks as mandatory are added in the policy's order. Each
            // returned AtributoOpcional is remembered so it is not added again below; the value is
            // null for LPA, policy-artifact and unmatched OIDs.
            for (String signedAttr : politica.getAtributosNaoAssinadosObrigatorios()) {
                verificarRevogacao(ctx);
                atributosAdicionados.add(adicionarAtributoOpcional(dados, assinatura, isCobrir, carimbo, politica, ctx,
                        signedAttr));
            }

            // The mandatory attributes just added are dropped from a copy, so later signers in the
            // same call still see the full requested list.
            final List<AtributoOpcional> restantes = new ArrayList<>(opcionais);
            restantes.removeAll(atributosAdicionados);

            // Example: opcionais [VALORES_REVOGACAO, CARIMBO_ASSINATURA, REFERENCIA_CERTIFICADOS],
            // with the policy having added REFERENCIA_CERTIFICADOS, leaves [VALORES_REVOGACAO,
            // CARIMBO_ASSINATURA], which the filter reorders to [CARIMBO_ASSINATURA,
            // VALORES_REVOGACAO].
            atributosAdicionados = filtrarAtributosOpcionais(restantes);
            if (!restantes.isEmpty())
                for (AtributoOpcional signedAttr : atributosAdicionados) {
                    verificarRevogacao(ctx);
                    adicionarAtributoOpcional(dados, assinatura, isCobrir, carimbo, politica, ctx,
                            signedAttr.getOid());
                }

            return;
        }

        // Signers without such a policy are completed under a PoliticaAssinaturaCAdESBB built with
        // null, limited to the attributes completarAtributosEtsi accepts.
        ctx.setPoliticaAssinatura(new PoliticaAssinaturaCAdESBB(null));
        completarAtributosEtsi(dados, assinatura.certificado, ctx, assinatura, isCobrir, carimbo);
    }
    
    /**
     * Accepts the request only when opcionais is empty or names at least one of signature
     * time-stamp, certificate values, revocation values or archive time-stamp; other entries
     * beside an accepted one are ignored. With an empty list the chain is still fetched,
     * tolerating failure, and only an existing valid time-stamp is re-attached.
     */
    private void completarAtributosEtsi(final DadosCMS dados, final X509Certificado assinante,
            final ContextoAssinaturaCMS ctx, final AssinaturaCMS assinatura, final boolean isCobrir,
            final Carimbo carimbo) throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {

        if (opcionais.isEmpty()
                || opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)
                || opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)
                || opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)
                || opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {

            // Obter cadeia de certificado;
            final List<X509Certificado> cadeia = obterCadeiaCertificados(dados, assinante);

            // Adicionar LCRs;
            if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                // The signer is prepended so CRLs are fetched for its own certificate as well as
                // for the chain certificates.
                cadeia.add(0, assinante);
                dados.addCrls(contexto.getLCRs(cadeia));
            }

            // Carimbo de assinatura
            completarCarimboAssinatura(dados, assinatura, carimbo, isCobrir);

            // Carimbo de arquivamento
            if (opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
                // The archive time-stamp is generated with now as the verification date, replacing
                // the stamp time set by completarSignatario.
                contexto.setDataVerificacao(new Date());
                assinatura.adicionarAtributo(new ArchiveTimeStampBuilder(ctx, contexto, dados, assinatura, 0).gerar());
            }
            return;
        }


        StringBuilder builder = new StringBuilder();

        for (AtributoOpcional attr : opcionais)
            builder.append(attr.name() + ", ");

        String atributos = builder.toString();
        // opcionais is non-empty here, since the empty case returned above, so cutting the final
        // two characters stays in range. Example: [REFERENCIA_CERTIFICADOS, CARIMBO_REFERENCIAS]
        // builds "REFERENCIA_CERTIFICADOS, CARIMBO_REFERENCIAS, " and becomes
        // "REFERENCIA_CERTIFICADOS, CARIMBO_REFERENCIAS".
        atributos = atributos.substring(0, atributos.length() - 2);

        throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.etsi", atributos);
    }

    // Retorna os atributos opcionais presentes na lista, em ordem fixa
    private static List<AtributoOpcional> filtrarAtributosOpcionais(List<AtributoOpcional> opcionais) {
        // Duplicates in the input collapse to one entry, and members outside the seven checked
        // here are dropped.
        List<AtributoOpcional> atributosAdicionados = new ArrayList<>();

        if (opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA))
            atributosAdicionados.add(AtributoOpcional.CARIMBO_ASSINATURA);

        if (opcionais.contains(AtributoOpcional.REFERENCIA_CERTIFICADOS))
            atributosAdicionados.add(AtributoOpcional.REFERENCIA_CERTIFICADOS);

        if (opcionais.contains(AtributoOpcional.REFERENCIA_REVOGACAO))
            atributosAdicionados.add(AtributoOpcional.REFERENCIA_REVOGACAO);

        if (opcionais.contains(AtributoOpcional.CARIMBO_REFERENCIAS))
            atributosAdicionados.add(AtributoOpcional.CARIMBO_REFERENCIAS);

        if (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS))
            atributosAdicionados.add(AtributoOpcional.VALORES_CERTIFICADOS);

        if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO))
            atributosAdicionados.add(AtributoOpcional.VALORES_REVOGACAO);

        if (opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO))
            atributosAdicionados.add(AtributoOpcional.CARIMBO_ARQUIVAMENTO);

        return atributosAdicionados;
    }

    /**
     * Dispatches on the attribute OID string. The four reference and value OIDs return at once.
     * LPA artifact, LPA signature and policy artifact are added but return null. Signature, ESC
     * and archive v2 time-stamps pass through criarAtributoCarimbo so the token gets its own
     * unsigned attributes, and an unmatched OID adds nothing and returns null.
     */
    private AtributoOpcional adicionarAtributoOpcional(final DadosCMS dados, final AssinaturaCMS assinatura,
            final boolean cobrir, final Carimbo carimbo, final PoliticaAssinatura politica,
            final ContextoAssinaturaCMS ctx, final String oid) throws ExcecaoCMS, IOException {
        AtributoOpcional retorno = null;
        if (PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().equals(oid)) {
            assinatura.adicionarAtributo(new AtributoCertificateRefs(ctx, contexto, dados, assinatura, 0).gerar());
            return AtributoOpcional.REFERENCIA_CERTIFICADOS;
        } else if (PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().equals(oid)) {
            assinatura.adicionarAtributo(new AtributoRevocationRefs(ctx, contexto, dados, assinatura, 0).gerar());
            return AtributoOpcional.REFERENCIA_REVOGACAO;
        } else if (PKCSObjectIdentifiers.id_aa_ets_certValues.getId().equals(oid)) {
            assinatura.adicionarAtributo(new AtributoCertValues(ctx, contexto, dados, assinatura, 0).gerar());
            return AtributoOpcional.VALORES_CERTIFICADOS;
        } else if (PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().equals(oid)) {
            assinatura.adicionarAtributo(new AtributoRevocationValues(ctx, contexto, dados, assinatura, 0).gerar());
            return AtributoOpcional.VALORES_REVOGACAO;
        }

        if (AttributeOids.LPA_ARTIFACT.getId().equals(oid))
            assinatura.adicionarAtributo(new AtributoLpaArtifact(ctx, contexto, dados, assinatura, 0).gerar());

        else if (AttributeOids.LPA_SIGNATURE.getId().equals(oid))
            assinatura.adicionarAtributo(
                    new AtributoLpaSignature(ctx, contexto, dados, assinatura, 0).gerar());

        else if (AttributeOids.POLICY_ARTIFACT.getId().equals(oid))
            assinatura
                    .adicionarAtributo(new AtributoPolicyArtifact(ctx, contexto, dados, assinatura, 0).gerar());

        else if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().equals(oid)) {
            if (!cobrir) {
                // The generated attribute's first value is the token ContentInfo; its DER encoding
                // is what criarAtributoCarimbo parses as CMSSignedData.
                byte[] conteudo = new AtributoSignatureTimeStamp(ctx, contexto, dados, assinatura, 0)
                        .gerar().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
                assinatura.adicionarAtributo(criarAtributoCarimbo(assinatura, conteudo, politica,
                        PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));

            } else {
                // Covering reuses the existing token bytes, so its original time is kept while its
                // unsigned attributes are rebuilt for the current policy.
                assinatura.adicionarAtributo(criarAtributoCarimbo(assinatura, carimbo.getCMSSignedData().getEncoded(),
						politica, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
            }

            retorno = AtributoOpcional.CARIMBO_ASSINATURA;
        } else if (PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().equals(oid)) {
            byte[] conteudo = new AtributoEscTimeStamp(ctx, contexto, dados, assinatura, 0)
                    .gerar().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
            assinatura.adicionarAtributo(criarAtributoCarimbo(assinatura, conteudo, politica,
                    PKCSObjectIdentifiers.id_aa_ets_escTimeStamp));

            retorno = AtributoOpcional.CARIMBO_REFERENCIAS;

        } else if (AttributeOids.ARCHIVE_TIMESTAMP_V2.getId().equals(oid)) {
            // Archive time-stamps are built with now as the verification date, not the signature
            // stamp time.
            contexto.setDataVerificacao(new Date());
            byte[] conteudo = new AtributoArchiveTimeStampV2(ctx, contexto, dados, assinatura, 0)
                    .gerar().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
            assinatura.adicionarAtributo(criarAtributoCarimbo(assinatura, conteudo, politica,
                    AttributeOids.ARCHIVE_TIMESTAMP_V2));

            retorno = AtributoOpcional.CARIMBO_ARQUIVAMENTO;
        }

        return retorno;
    }

    /**
     * Requires revocation data for ctx's certificate and its chain. Unless the type is LCR, an
     * OCSP response is tried against chain.get(0) as issuer; its absence or failure is fatal only
     * for type OCSP. Without OCSP the certificate itself is prepended, so CRLs must number one
     * fewer than the list. Example: chain [intermediate, root] becomes three entries needing two
     * CRLs, while with OCSP the two-entry chain needs one.
     */
    private void verificarRevogacao(ContextoAssinaturaAbstract ctx) throws ExcecaoSigner {
        List<X509Certificado> chain = contexto.getCadeia(ctx.getCertificado());

        RespostaOCSP ocsp = null;
        TipoDadosRevogacao tipo;

        // A null type is treated like any non-LCR type: OCSP is attempted but its failures are
        // ignored.
        if ((tipo = ctx.getTipoDadosRevogacao()) != TipoDadosRevogacao.LCR) {
            try {
                if ((ocsp = contexto.getRespostaOCSP(ctx.getCertificado(), chain.get(0))) == null
                        && tipo == TipoDadosRevogacao.OCSP)
                    throw new ExcecaoCMS("excecao.signer.cms.completar.ocsp.nula");

            } catch (ExcecaoSigner ex) {
                // For any type other than OCSP, an OCSP error falls back to the CRL check instead
                // of failing.
                if (tipo == TipoDadosRevogacao.OCSP)
                    throw ex;
            }
        }

        if (ocsp == null)
            chain.add(0, ctx.getCertificado());

        if (contexto.getLCRs(chain).size() != chain.size() - 1)
            throw new ExcecaoCMS("excecao.signer.cms.completar.lcr.incompleta");

        // The prepended certificate is removed again so the chain list ends as it was fetched.
        if (ocsp == null)
            chain.remove(0);

    }

    /**
     * Adds unsigned attributes to a time-stamp token. The first certificate in the token is taken
     * as the time-stamping certificate and the first signer as its SignerInfo. That certificate
     * must pass verificarRevogacao, then the policy's mandatory and the requested reference/value
     * attributes are generated for it. The token is re-encoded inside an Attribute of the given
     * OID.
     */
    private Attribute criarAtributoCarimbo(final AssinaturaCMS assin, final byte[] carimbo,
            final PoliticaAssinatura politica, final ASN1ObjectIdentifier oid) throws ExcecaoCMS {
        try {

            final ASN1InputStream asn;
            CMSSignedData cms = new CMSSignedData(carimbo);

            final X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(null)
                    .iterator().next();

            X509Certificado carimbador = new X509Certificado(new ByteArrayInputStream(holder.getEncoded()));

            SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();

            // The hash algorithm comes from the signature being completed, not from the token.
            ContextoAssinaturaCMS ctx = new ContextoAssinaturaCMS(carimbador, politica.getPerfil());
            ctx.setAlgoritmoHash(assin.obterAlgoritmoHash());
            ctx.setPoliticaAssinatura(politica);
            ctx.setVersaoPolitica(politica.getVersao());
            ctx.setTipoDadosRevogacao(tipoDadosRevogacao);

            ASN1EncodableVector atributos = new ASN1EncodableVector();

            verificarRevogacao(ctx);

            List<AtributoOpcional> atributosAdicionados = new ArrayList<>();

            // Adicionar atributos não assinado do carimbo
            for (String signedAttr : politica.getAtributosNaoAssinadosObrigatorios())
                atributosAdicionados.add(adicionarAtributoNaoAssinado(ctx, atributos, signedAttr));

            // opcionais is reduced only while the time-stamp token's own attributes are built. The
            // requested mandatory ones are appended back afterwards, so the content is restored but
            // may end up in a different order.
            atributosAdicionados.retainAll(opcionais);
            // Entries of opcionais whose OID is none of the four reference/value OIDs add nothing
            // in the loop below.
            opcionais.removeAll(atributosAdicionados);
            // Adicionar atributos opcionais automáticamente.
            for (AtributoOpcional attrOpcional : opcionais)
                adicionarAtributoNaoAssinado(ctx, atributos, attrOpcional.getOid());

            opcionais.addAll(atributosAdicionados);

            // When nothing was generated the token is kept byte for byte. Otherwise the signer's
            // unsigned attributes are replaced wholesale and the token is rebuilt with just this
            // signer.
            if (atributos.size() != 0) {
                signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(atributos));
                cms = CMSSignedData.replaceSigners(cms, new SignerInformationStore(Collections.singleton(signer)));
            }

            asn = new ASN1InputStream(cms.getEncoded());
            final ContentInfo contentInfo = ContentInfo.getInstance(asn.readObject());

            asn.close();

            return new Attribute(oid, new DERSet(contentInfo));

        } catch (final ExcecaoCMS ex) {
            // ExcecaoCMS from the revocation checks passes unchanged; parsing and generation
            // errors get the carimbo key.
            throw ex;
        } catch (final Exception ex) {
            throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo", ex);
        }
    }

    /**
     * Generators get null data and signature, so they work only from ctx, which holds the
     * time-stamping certificate. The returned enum lets the caller skip requested entries already
     * added.
     */
    private AtributoOpcional adicionarAtributoNaoAssinado(ContextoAssinaturaCMS ctx, ASN1EncodableVector atributos,
            String oid) throws ExcecaoCMS {
        if (PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().equals(oid)) {
            atributos.add(new AtributoCertificateRefs(ctx, contexto, null, null, 0).gerar());
            return AtributoOpcional.REFERENCIA_CERTIFICADOS;
        } else if (PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().equals(oid)) {
            atributos.add(new AtributoRevocationRefs(ctx, contexto, null, null, 0).gerar());
            return AtributoOpcional.REFERENCIA_REVOGACAO;
        } else if (PKCSObjectIdentifiers.id_aa_ets_certValues.getId().equals(oid)) {
            atributos.add(new AtributoCertValues(ctx, contexto, null, null, 0).gerar());
            return AtributoOpcional.VALORES_CERTIFICADOS;
        } else if (PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().equals(oid)) {
            atributos.add(new AtributoRevocationValues(ctx, contexto, null, null, 0).gerar());
            return AtributoOpcional.VALORES_REVOGACAO;
        }

        return null;
    }

    /**
     * Completes a signer that is itself a time-stamp token. It accepts an empty opcionais, or one
     * naming signature time-stamp, certificate values or revocation values; archive time-stamps
     * are not accepted. Expiry and verification-date rules match completarSignatario.
     */
    private void completarSignatarioBasico(final DadosCMS dados, final AssinaturaCMS assinatura)
            throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {

        if (opcionais.isEmpty() || opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)
                || opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)
                || opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
            // Reset before anything is added, so an existing valid token is kept only by re-adding
            // it in completarCarimboAssinatura.
            assinatura.atributosNaoAssinados = new ASN1EncodableVector();

            final X509Certificado assinante = assinatura.certificado;
            List<X509Certificado> cadeia = obterCadeiaCertificados(dados, assinante);

            Date dataVerificacao = new Date();
            boolean isCobrir = false;
            Carimbo carimbo = null;
            boolean isCertificadoExpirou = false;

            if (hasValidTimeStamp(assinatura)) {
                isCobrir = true;
                carimbo = (Carimbo) assinatura.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                        .get(0);
                dataVerificacao = carimbo.getDataCarimbo();

                if (assinatura.certificado.getDataTermino().before(carimbo.getDataCarimbo()))
                    isCertificadoExpirou = true;
            }

            if (isCertificadoExpirou || assinatura.certificado.getDataTermino().before(new Date()))
                throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");

            // Set before CRLs and the time-stamp are fetched, the same order completarSignatario
            // uses.
            contexto.setDataVerificacao(dataVerificacao);

            if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                cadeia.add(0, assinante);
                dados.addCrls(contexto.getLCRs(cadeia));
            }

            // Carimbo de assinatura
            completarCarimboAssinatura(dados, assinatura, carimbo, isCobrir);

            return;
        }

        StringBuilder opc = new StringBuilder();

        for (AtributoOpcional atributo : opcionais)
            opc.append(atributo.name() + ", ");

        String campo = opc.toString();

        // The list is non-empty here for the same reason as in completarAtributosEtsi, so the
        // trailing ", " is always present to cut.
        campo = campo.substring(0, campo.length() - 2);

        throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.basica", campo);

    }

    /**
     * Handles three cases: a requested stamp with no valid one present is newly obtained, a valid
     * existing one (isCobrir) is re-attached, and otherwise nothing is added. In both adding cases
     * the time-stamping certificate's chain is fetched, so its certificates and CRLs go into dados
     * when those values are requested.
     */
    private void completarCarimboAssinatura(final DadosCMS dados, final AssinaturaCMS assinatura, Carimbo carimbo,
            final boolean isCobrir)
            throws ExcecaoSigner, ExcecaoX509, IOException, CMSException {

        CMSSignedData carimboCadesT;

        List<X509Certificado> cadeiaCarimbo;

        if (opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && !isCobrir) {
            // carimbo da assinatura;

            assinatura.atributosNaoAssinados = new ASN1EncodableVector();
            ContextoAssinaturaCMS ctx = new ContextoAssinaturaCMS(null, br.com.seldetra.signer.base.enums.Perfil.BASICA);
            ctx.setPoliticaAssinatura(new PoliticaAssinaturaCMSBasica(null));
            ctx.setAlgoritmoHash(assinatura.obterAlgoritmoHash());
            // The imprint is the hash of this signer's signature value, as in
            // addSignatureTimeStamp.
            carimboCadesT = contexto.gerarCarimbo(ctx,
					X509Util.calcularHash(assinatura.obterAlgoritmoHash(), assinatura.signerInformation.getSignature()));

            // Parsed as a Carimbo only to learn the time-stamping certificate.
            carimbo = new Carimbo(new ByteArrayInputStream(carimboCadesT.getEncoded()));
            final X509Certificado assinanteCarimbo = carimbo.getCertificado();

            cadeiaCarimbo = obterCadeiaCertificados(dados, assinanteCarimbo);

            // Adicionar SCRLs
            if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                cadeiaCarimbo.add(0, assinanteCarimbo);
                dados.addCrls(contexto.getLCRs(cadeiaCarimbo));
            }

            // Adicionar SignatureTimeStamp
            final ASN1InputStream asn = new ASN1InputStream(carimboCadesT.getEncoded());
            asn.close();

            final ContentInfo contentInfoCarimbo = ContentInfo.getInstance(asn.readObject());
            assinatura.adicionarAtributo(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(contentInfoCarimbo)));

            return;
        }

        // The caller already reset the unsigned attributes, so re-adding the existing token leaves
        // exactly one copy.
        if (isCobrir) {
            // carimbo da assinatura;
            carimboCadesT = new CMSSignedData(carimbo.getCMSSignedData().getEncoded());
            X509Certificado assinanteCarimbo = carimbo.getCertificado();
            cadeiaCarimbo = obterCadeiaCertificados(dados, assinanteCarimbo);

            if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                cadeiaCarimbo.add(0, assinanteCarimbo);
                dados.addCrls(contexto.getLCRs(cadeiaCarimbo));
            }

            final ASN1InputStream in = new ASN1InputStream(carimboCadesT.getEncoded());
            final ContentInfo contentInfoCarimbo = ContentInfo.getInstance(in.readObject());

            in.close();

            assinatura.adicionarAtributo(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(contentInfoCarimbo)));
        }
    }

    /**
     * A chain failure is tolerated and returns an empty list, unless certificate or revocation
     * values were requested. With certificate values requested, the fetched chain is added to
     * dados; callers prepend the certificate only afterwards, for the CRL lookup.
     */
    private List<X509Certificado> obterCadeiaCertificados(final DadosCMS dados, final X509Certificado assinante)
            throws ExcecaoCMS {
        // Starts empty so a tolerated failure still returns a usable list.
        List<X509Certificado> cadeia = new ArrayList<>();
        try {
            cadeia = contexto.getCadeia(assinante);
        } catch (final Exception ex) {
            // Sem cadeia disponível: segue com a lista vazia, salvo quando valores de certificados
            // ou de revogação foram pedidos
            if (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) || opcionais.contains(AtributoOpcional.VALORES_REVOGACAO))
                throw new ExcecaoCMS("excecao.signer.cms.completar", ex);
        }

        if (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS))
            dados.addCertificates(cadeia);

        return cadeia;
    }
}
