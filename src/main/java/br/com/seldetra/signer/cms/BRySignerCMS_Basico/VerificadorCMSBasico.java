/*
 * Verifies CMS and CAdES signatures. Each public entry point parses the input into a
 * CmsSignatureBuilder and hands it to verifyDocument. verifyDocument loads the structure's
 * certificates, CRLs and OCSP responses into shared caches, then verifies each signer.
 * verifySignature picks a policy per signer, runs the attribute, timestamp and chain checks in
 * order, and recurses into counter-signers. Per-call state lives in instance fields that each call
 * overwrites: statusVerificacao, verificadorCadeia, isContra and politicaAssinaturaPBAD.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCadeia;
import br.com.seldetra.signer.base.verificacao.framework.VerificadorFrameworkAbstract;
import br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdES;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;

public final class VerificadorCMSBasico extends VerificadorFrameworkAbstract {

    /**
     * Every constructor ends by installing the default basic, ETSI and PBAD policies that
     * verifySignature falls back on.
     */
    public VerificadorCMSBasico() {
        initPolicies();
    }

    public VerificadorCMSBasico(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados,
                              EstrategiaDeCacheAbstract<String, X509LCR> cacheLcrs) {
        super(cacheCertificados, cacheLcrs);
        initPolicies();
    }

    public VerificadorCMSBasico(GerenciadorCadeiaCertificacao certificacao,
                              EstrategiaDeCacheAbstract<String, X509LCR> cacheLcrs) {
        super(certificacao, cacheLcrs);
        initPolicies();
    }

    @Override
    public final void setPoliticaAssinaturaPadrao(InputStream inPBAD) throws ExcecaoSigner {
        try {
            byte[] politica = IOUtils.toByteArray(inPBAD);
            politicaAssinaturaPBAD = new PoliticaAssinaturaCAdES(politica);
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cades.configurar.politica.assinatura.padrao", e);
        }
    }

    @Override
    public final StatusVerificacao verificarAssinatura(FileHandlerOutputStream entrada) {
        try {
            // Attached form: the builder gets no separate content stream, and hash mode is off.
            return verifyDocument(new CmsSignatureBuilder(entrada, (FileHandlerOutputStream) null), false);
        } catch (ExcecaoCMS e) {
            return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
        }
    }

    /**
     * This method is used when the signature value of the document is detached
     * @param filePKCS7 : The stream that contains the PKCS#7 structure
     * @param originalDocument : The stream with the original document
     * @return the global verification status
     */
    public final StatusVerificacao verifyWithOutput(FileHandlerOutputStream filePKCS7,
                                                    FileHandlerOutputStream originalDocument) {
        try {
            // The signature file and the original document are parsed together, so the signature
            // value can be checked against the detached content.
            return verifyDocument(new CmsSignatureBuilder(filePKCS7, originalDocument), false);
        } catch (ExcecaoCMS e) {
            return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
        }
    }

    /**
     * This method is used when the signature value of the document is detached but only the hash of the content was sent in its signature 
     * operation
     * @param filePKCS7 : The stream that contains the PKCS#7 structure
     * @param hashes : The list of document hashes
     * @return the global verification status
     */
    public final StatusVerificacao verifyWithHashes(FileHandlerOutputStream filePKCS7, List<byte[]> hashes) {
        try {
            // Hash mode is on, so verifySignature rejects a signer when the builder found no
            // digest values.
            return verifyDocument(new CmsSignatureBuilder(filePKCS7, hashes), true);
        } catch (ExcecaoCMS e) {
            return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
        }
    }

    /**
     * This method manages the verification process and returns the final verification status
     * @param signatureBuilder : the parsed CMS structure
     * @param usingHashes : whether only document hashes were supplied
     * @return StatusVerificacao
     */
    private StatusVerificacao verifyDocument(CmsSignatureBuilder signatureBuilder, boolean usingHashes) {
        // A fresh overall status for each call. The field is overwritten, so one instance handles
        // one document at a time.
        statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.CMS);

        // Certificates embedded in the structure reach the chain manager before any signer is
        // checked, so chain building can use them.
        gerenciadorCadeia.carregarCertificados(signatureBuilder.getCertificates());

        //Configurar LCRs
        for (X509LCR lcr : signatureBuilder.getCrls()) {
            // Embedded CRLs and OCSP responses are cached up front, for the same reason.
            this.cacheLCRs.put(UteisCache.getChaveLCR(lcr), lcr);
        }
        //Configurar OCSP
        List<RespostaOCSP> respostaOCSPList = new ArrayList<>(signatureBuilder.ocspResponses );
        for (RespostaOCSP respostaOCSP : respostaOCSPList) {
            gerenciadorDeCadeiaELCR.getCacheOCSP().adicionarResposta(respostaOCSP);
        }

        try {
            //Iterate over the signers list
            for (SignerInfoWrapper signerInfo : signatureBuilder.signerInfos) {
                // Counter-signers are not listed separately here. verifySignature handles them
                // recursively and attaches their statuses to their parent's status.
                StatusAssinaturaAbstract statusSignature = verifySignature(signatureBuilder, signerInfo, usingHashes);

                statusVerificacao.addStatusAssinatura(statusSignature);
            }
        } finally {
            // The content handle is closed in the finally block, even when a signer check throws.
            if (signatureBuilder.signedContent != null) {
                signatureBuilder.signedContent.closeQuietly();
            }
        }

        return statusVerificacao;
    }

    /**
     * Verifies one signer, and its counter-signatures recursively, and returns its status
     * @param signatureData : the parsed CMS structure
     * @param context : the signer to verify
     * @param usingHashes : whether only document hashes were supplied
     * @return StatusAssinaturaAbstract
     */
    private StatusAssinaturaAbstract verifySignature(CmsSignatureBuilder signatureData, SignerInfoWrapper context,
                                                     boolean usingHashes) {
        StatusAssinaturaAbstract status;
        PoliticaAssinatura politica;

        // A basic signature gets a simple status under the basic policy. Every other signature is
        // treated as CAdES, with an advanced status that carries a policy status.
        if (context.isBasicSignature()) {
            status = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
            status.setPadraoAssinatura(PadraoAssinaturaEnum.CMS);
            politica = politicaAssinaturaBasica;
        } else {
            status = new StatusAssinaturaAvancado(StatusVerificacaoEnum.VALIDO);
            status.setPadraoAssinatura(PadraoAssinaturaEnum.CADES);
            
            SignaturePolicyInfo signaturePolicy = context.getSignaturePolicy();

            if (signaturePolicy != null) {
                // verify which signature policy profile to follow
                if (signaturePolicy.policyId.contains("2.16.76.1.7.1.")) {
                    // A counter-signature under a PBAD-profile parent takes the parent's policy.
                    // The counter-signer loop below stores that policy in politicaAssinaturaPBAD
                    // before recursing.
                    if (isContra) {
                        politica = politicaAssinaturaPBAD;
                    } else {
                        // The policy is resolved by its id and DER file name. If it cannot be
                        // obtained, the PBAD default is used and the status gets an alert naming
                        // that default's profile and version.
                        politica = getPoliticaAssinatura(signaturePolicy.policyId, signaturePolicy.derFileName, status);

                        if (politica == null) {
                            politica = politicaAssinaturaPBAD;
                            setStatus("alerta.assinatura.politica.assinatura.obter", status, null,
                                      StatusVerificacaoEnum.VALIDO_COM_ALERTA, politicaAssinaturaPBAD.getPerfil() + " " + politicaAssinaturaPBAD.getVersao());
                        }
                    }
                } else {
                    // A policy id outside the PBAD arc is checked under the ETSI default policy.
                    politica = politicaAssinaturaETSI;
                }
            } else {
                // If there is no signature policy, counter-signatures keep the PBAD
                // policy and other signatures assume an ETSI profile
                if (isContra) {
                    politica = politicaAssinaturaPBAD;
                } else {
                    politica = politicaAssinaturaETSI;
                }
            }

            ((StatusAssinaturaAvancado) status).setStatusPoliticaAssinatura(getStatusPoliticaAssinatura(politica));
        }

        // In hash mode an empty hash list invalidates the signature. Checking continues, so other
        // problems are still reported.
        if (usingHashes && signatureData.digestValues.isEmpty()) {
            setStatus("erro.assinatura.lista.hashes.invalida", status, null, StatusVerificacaoEnum.INVALIDO);
        }

        // An ADRA profile needs the original content. When the builder holds none, the signature
        // is INVALIDO.
        if (politica.getPadrao() == Padrao.CADES && politica.getPerfil() == Perfil.ADRA
            && signatureData.signedContent == null) {
            setStatus("erro.assinatura.adra.sem.documento.original", status, null, StatusVerificacaoEnum.INVALIDO);
        }

        // Get the certificate from signature
        X509Certificado certificate = findSignerCertificate(context, politica.getInformacaoCertificado());
        // A missing certificate is recorded, but checking continues. The null guards below skip
        // the steps that need a certificate.
        if (certificate == null) {
            setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);
        }

        // The order matters. The basic checks include SigningTimeCheck, which stores the signing
        // time that verifyChain later passes as the declared date.
        this.runBasicChecks(status, signatureData, context, politica);

        this.runSignatureChecks(status, signatureData, context, politica);

        // The reference date is derived here for every policy standard except PDF and PAdES.
        if (politica.getPadrao() != Padrao.PDF && politica.getPadrao() != Padrao.PADES) {
            getDataDeReferencia(status, politica, context.counterSignature);
        }

        // verifyChain replaces this.verificadorCadeia for this signer. The field is null if that
        // step failed.
        this.verifyChain(status, signatureData, context, politica);

        // Algorithm restrictions are checked only for CAdES or PAdES policies, and only when a
        // certificate was found.
        if (certificate != null && (politica.getPadrao() == Padrao.CADES || politica.getPadrao() == Padrao.PADES)) {
            verificarRestricoesAlgoritmos((StatusAssinaturaAvancado) status, politica, certificate);
        }

        /*
         * Somente deverá ser validada a Política de Assinatura do PBAD, caso o
         * usuário, para validar a assinatura, utilize uma política diferente
         * da do PBAD. Desta forma, deve-se validar a Política de Assinatura da
         * assinatura em questão.
         */
        if (politica.getPadrao() == Padrao.CADES && politica.getPerfil().isPBAD()
            && politica != politicaAssinaturaPBAD) {
            validarPoliticaAssinatura((StatusAssinaturaAvancado) status, politica);
        }

        if (certificate != null && verificadorCadeia != null) {
            // This call uses the chain verifier that verifyChain prepared for this signer. It is
            // skipped when verifyChain failed.
            verificadorCadeia.verificarCadeia(certificate, politica);
        }

        // verifica contra-assinaturas
        PoliticaAssinatura politicaPBADAnterior = politicaAssinaturaPBAD;
        for (SignerInfoWrapper contraAssinatura : context.counterSigners) {
            // Only a PBAD-profile parent passes its policy down. Otherwise isContra stays false,
            // and the counter-signer resolves its own policy.
            if (politica.getPerfil().isPBAD()) {
                isContra = true;
                politicaAssinaturaPBAD = politica;
            }
            status.addStatusContraAssinatura(verifySignature(signatureData, contraAssinatura, usingHashes));
            // The flag is reset after each counter-signer, so the next one starts from the
            // parent's rule again.
            isContra = false;
        }
        politicaAssinaturaPBAD = politicaPBADAnterior;
        analisarContras(status);
        return status;
    }

    private void runSignatureChecks(StatusAssinaturaAbstract status,
                                                           CmsSignatureBuilder signatureData,
                                                           SignerInfoWrapper context, PoliticaAssinatura politica) {
        // Se houver signature-time-stamp
        new SignatureTimestampVerifier(status, signatureData, context, politica, gerenciadorDeCadeiaELCR, contextoVerificacao).verificar();

        //Se houver o atributo escTimeStampValue
        new EscTimeStampVerifier(status, signatureData, context, politica, gerenciadorDeCadeiaELCR, contextoVerificacao).verificar();

        // The signature and ESC timestamps are always checked. Non-ETSI profiles then check the
        // timestamp-hashcalculator attribute, and ETSI profiles check the archive timestamp.
        if (!politica.getPerfil().isETSI()) {
            // Se houver o atributo timestamp-hashcalculator
            new TimestampHashCalculator(status, signatureData, context, politica, gerenciadorDeCadeiaELCR, contextoVerificacao).verificar();
        } else {
            // verifica o atributo de timestamp de arquivo
            //Se houver o atributo atributo-armazenamento (ATSv2)
            new ArchiveTimestampVerifier(status, signatureData, context, politica, gerenciadorDeCadeiaELCR, contextoVerificacao).verificar();
        }
    }

    /**
     * Each processor's output feeds the next. The certificate values give the chain used by the
     * certificate refs and the revocation values. The revocation values give the CRLs and OCSP
     * response used by the revocation refs and the chain verifier.
     */
    private void verifyChain(StatusAssinaturaAbstract status, CmsSignatureBuilder signatureData,
                             SignerInfoWrapper context, PoliticaAssinatura politica) {
        // Cria os executores dos verificadores de raiz, cadeia, revogação,
        // certificação, entre outros.
        this.verificadorCadeia = new VerificacaoCadeia(status, contextoVerificacao);
        try {
            // verifica o atributo de valores de certificados
            CertValuesVerifier certValuesProc = new CertValuesVerifier(status, signatureData, context, politica, gerenciadorDeCadeiaELCR);
            certValuesProc.verificar();
            List<X509Certificado> certificates = certValuesProc.certificadosCadeia;

            // verifica atributo de certificados de referencia
            CertificateRefsVerifier certificateRefsProcessor = new CertificateRefsVerifier(status, signatureData, context, politica);
            // Each processor gets its own copy of a list, so changes it makes do not reach the
            // lists passed to the later steps.
            certificateRefsProcessor.certificados = new ArrayList<X509Certificado>(certificates);
            certificateRefsProcessor.verificar();

            // verifica os valores de revogação
            RevocationValuesVerifier revocationProcessor = new RevocationValuesVerifier(status, signatureData, context, politica, gerenciadorDeCadeiaELCR);
            revocationProcessor.certificates = new ArrayList<X509Certificado>(certificates);
            revocationProcessor.verificar();

            List<X509LCR> lcrs = revocationProcessor.lcrs;
            RespostaOCSPBasica respostaOcsp = revocationProcessor.respostaOcsp;

            // verifica o atributo de referencia de revogação
            RevocationRefsVerifier processor = new RevocationRefsVerifier(status, signatureData, context, politica);
            processor.lcrs = new ArrayList<X509LCR>(lcrs);
            processor.respostaOcsp = respostaOcsp;
            processor.verificar();

            // A VerificadorCadeia over in-memory caches of this signer's certificates and CRLs is
            // built only when chain verification is enabled.
            if (contextoVerificacao.isVerificarCadeia()) {
                VerificadorCadeia verificadorCadeia = new VerificadorCadeia(new CacheX509LCREmMemoria(lcrs),
                                                                             new CacheX509CertificadoEmMemoria(certificates));
                verificadorCadeia.setBaixador(gerenciadorDeCadeiaELCR.getBaixadorLCR());
                // An OCSP verifier is attached only when the revocation values held a response.
                if (respostaOcsp != null) {
                    CacheRespostaOCSPEmMemoria cache = new CacheRespostaOCSPEmMemoria();
                    cache.adicionarResposta(respostaOcsp);
                    verificadorCadeia.setVerificadorOCSP(new VerificadorOCSP(cache, null));
                }

                verificadorCadeia.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
                verificadorCadeia.setConfiaveis(contextoVerificacao.getConfiaveis());
                verificadorCadeia.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
                verificadorCadeia.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
                // AIA lookup is switched off here.
                verificadorCadeia.setObterCertificadosPorAIA(false);

                lcrs.clear();
                certificates.clear();

                this.verificadorCadeia.setVerificador(verificadorCadeia);
                // The certified date and the declared signing time let the chain be judged at the
                // signature's time rather than now.
                this.verificadorCadeia.setDataCertificada(dataCertificada);
                this.verificadorCadeia.setDataDeclarada(status.getDataInstanteAssinatura());
            }
        } catch (Exception e) {
            // falhas aqui não interrompem a verificação, mas invalidam a assinatura
            setStatus("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
            // Any failure marks the signature INVALIDO and drops the chain verifier, so
            // verifySignature skips its final chain check.
            this.verificadorCadeia = null;
        }
    }

    private void runBasicChecks(StatusAssinaturaAbstract status, CmsSignatureBuilder signatureData,
                                SignerInfoWrapper context, PoliticaAssinatura politica) {
        // The checks run in a fixed order against one status. The first exception skips the
        // remaining checks and marks the status INVALIDO; the exception is not attached to the
        // status.
        try {
            ContentTypeVerifier contentTypeProc = new ContentTypeVerifier(status, signatureData, context, politica);
            contentTypeProc.verificar();

            SignatureVerifier signatureProc = new SignatureVerifier(status, signatureData, context, politica);
            signatureProc.verificar();

            // verificação de atributos mandatorios e nao permitidos do signerInfo
            SigPolicyIdVerifier sigPolicyIdVerifier = new SigPolicyIdVerifier(status, signatureData, context, politica);
            // The isContra flag is passed on as sigPolicyIdPresent, so the check knows it is
            // handling a counter-signature under a PBAD parent.
            sigPolicyIdVerifier.sigPolicyIdPresent = isContra;
            sigPolicyIdVerifier.verificar();

            SigningTimeCheck signingTimeProc = new SigningTimeCheck(status, signatureData, context, politica);
            signingTimeProc.verificar();

            CommentVerifier commentProc = new CommentVerifier(status, signatureData, context, politica);
            commentProc.verificar();

            PbadFileInfoVerifier pbadFileInfoProc = new PbadFileInfoVerifier(status, signatureData, context, politica);
            pbadFileInfoProc.verificar();

            EtsiFileInfoVerifier etsiFileInfoProc = new EtsiFileInfoVerifier(status, signatureData, context, politica);
            etsiFileInfoProc.verificar();

            CommitmentTypeVerifier commitmentTypeProc = new CommitmentTypeVerifier(status, signatureData, context, politica);
            commitmentTypeProc.verificar();

            DocumentNameVerifier docNameProc = new DocumentNameVerifier(status, signatureData, context, politica);
            docNameProc.verificar();

            CmsFileNameVerifier cmsFileNameProc = new CmsFileNameVerifier(status, signatureData, context, politica);
            cmsFileNameProc.verificar();

            SigningCertificateVerifier signingCertificateProc = new SigningCertificateVerifier(status, signatureData,
                                                                                               context, politica);
            signingCertificateProc.verificar();

            SigningCertificateCheck signingCertificateCheckProc = new SigningCertificateCheck(status, signatureData,
                                                                                               context, politica);
            signingCertificateCheckProc.verificar();
        } catch (Exception e) {
            // falhas aqui não interrompem a verificação
            setStatus("erro.assinatura.invalida.estrutura", status, null, StatusVerificacaoEnum.INVALIDO);
        }
    }

    private X509Certificado findSignerCertificate(SignerInfoWrapper signerInformation, InformacaoCertificado informacao) {
        // The certificate already cached on the wrapper is used first. If there is none and the
        // policy's certificate information is none, the structure's own certificates are searched.
        X509Certificado certificate;
        if ((certificate = signerInformation.certificate) == null &&
            InformacaoCertificado.none.equals(informacao)) {
            certificate = signerInformation.findCertificate(new HashSet<X509Certificado>
                                                            (signerInformation.getCertificates()));
            signerInformation.certificate = certificate;
        }
        // If no certificate has been found yet and a repository is configured, all repository
        // certificates are searched. A repository error leaves the result null.
        if (certificate == null && repositorio != null) {
            try {
                certificate = signerInformation.findCertificate(new HashSet<X509Certificado>
                                                                (repositorio.getTodosCertificados()));
                // A found certificate is stored on the wrapper, so later calls for the same signer
                // skip the search.
                signerInformation.certificate = certificate;
            } catch (Exception e) {
                // repositório indisponível: segue sem certificado
            }
        }
        return certificate;
    }

    private void initPolicies() {
        // The three policies are built in order. If one constructor throws, the exception is
        // swallowed and the remaining assignments are not made.
        try {
            politicaAssinaturaBasica = new CmsPolicyBasic(null);
            politicaAssinaturaETSI = new CadesPolicyDefault();
            politicaAssinaturaPBAD = new PoliticaCadesAdrb();
        } catch (Exception e) {
            // políticas padrão não carregadas
        }
    }

}
