/*
 * Completes existing CMS/CAdES signatures by adding unsigned attributes to each signer and to each
 * first-level counter-signature, then rebuilds the container as an attached or detached signature
 * depending on whether it carries signed content. adicionarCarimboDeAssinatura only adds a
 * signature timestamp (AD-RT). completarAssinatura goes through completarCms, which sends signers
 * without signing references to a basic flow and the others to a policy-driven flow; that flow
 * adds the policy's mandatory attributes and then the remaining requested ones in a fixed order.
 * All paths share the inherited contexto, which fetches chains, OCSP responses, CRLs and
 * timestamps and holds the verification date each signer sets before its attributes are built.
 * They also share the inherited opcionais list of requested attributes, which criarAtributoCarimbo
 * edits and then restores. Counter-signatures are completed before their parent, and failures
 * reach the caller wrapped in ExcecaoCMS.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_ets_certValues;
import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_ets_escTimeStamp;
import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_ets_revocationValues;
import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
import static br.com.seldetra.x509.util.X509Util.calcularHash;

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
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Completador de assinaturas CMS/CAdES.
 */
public final class CompletadorAssinaturaCms extends CompletadorAbstract {
	
	/**
	 * Cria o completador com o contexto do assinador.
	 * @param Contexto contexto do assinador
	 */
	public CompletadorAssinaturaCms(final ContextoAssinador Contexto) {
		// Stores the context in the inherited field. Every chain lookup, OCSP and CRL fetch,
		// timestamp request and verification-date update below goes through this one object, so it
		// is shared by all signers processed in a call.
		this.contexto = Contexto;
	}

	/**
	 * Passes null content, so no external content file is attached to the container and the
	 * cleanup in completarCms's finally block is skipped; only content already inside the parsed
	 * signature is used.
	 */
	@Override
	public final InputStream completarAssinatura(final InputStream Assinatura) throws ExcecaoCMS {
		return completarCms(Assinatura, null);
	}
	
	/**
	 * Completa a assinatura utilizando o conteúdo assinado informado.
	 */
	private InputStream completarComStream(final InputStream assinatura, final InputStream conteudoAssinado) throws ExcecaoCMS {
		// Supplies detached content. completarCms turns it into the container's contentFile for
		// the per-signer contexts, then closes and clears it once all signers are processed, even
		// when processing fails.
		return completarCms(assinatura, conteudoAssinado);
	}
    //---------------------------------------------------
    // -------------- Parte 1 - AD-RT -----------------
    //---------------------------------------------------
	
	/**
	 * Adiciona às assinaturas CAdES presentes no documento o carimbo do tempo de assinatura. (RFC 3161)
	 */
	@Override
	public final InputStream adicionarCarimboDeAssinatura(final InputStream Assinatura) throws ExcecaoSigner {
		// The inherited substituirCarimbo flag decides the policy for existing timestamps. When it
		// is false, signers whose first signature timestamp verifies are left as they are. When it
		// is true, every signer gets a new timestamp.
		return completarAssinaturaAdrt(Assinatura, substituirCarimbo);
	}

    /**
     * Verifica se o primeiro carimbo de assinatura presente no signatário é válido
     */
	private boolean possuiCarimboValido(AssinaturaCMS cmsSignerInfo) {
        // Only the first token stored under the signature-timestamp OID is examined; later tokens
        // never count.
        final List<?> carimbos;
        if (!(carimbos = cmsSignerInfo.getTimeStampsByOid(id_aa_signatureTimeStampToken)).isEmpty()) {
            // A first entry that is not a Carimbo is treated as no valid timestamp.
            if (carimbos.get(0) instanceof Carimbo) {
                final Carimbo carimbo = (Carimbo) carimbos.get(0);
                // Verification statuses whose ordinal is 0 or 1 count as valid, so reordering the
                // constants of that status enum changes which timestamps are kept.
                if (verificadorCarimbo.verificarCarimboCompleto(carimbo, null).getStatusVerificacao().ordinal() <= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adiciona o atributo não assinado carimbo de assinatura ao signerInformation
     */
    private void adicionarCarimboAssinatura(final ContextoAssinaturaCades contextoAssinatura, final AssinaturaCMS cmsSignerInfo) throws ExcecaoX509, ExcecaoSigner, IOException {

        // Basic signers carry no policy, so a BasicSignaturePolicy with the BASICA profile is set
        // before asking contexto for a timestamp.
        contextoAssinatura.setPoliticaAssinatura(new BasicSignaturePolicy(null));
        contextoAssinatura.setPerfilPolitica(Perfil.BASICA);

        // Replaces the pending unsigned-attribute vector with an empty one, so the timestamp added
        // below is the only pending attribute for this signer.
        cmsSignerInfo.unsignedAttributes = new ASN1EncodableVector();
                
        // The timestamp imprint is the hash of the signer's signature value, computed with the
        // signer's own hash algorithm, which is what a signature-timestamp attribute covers.
        final CMSSignedData carimbo = contexto.gerarCarimbo(contextoAssinatura, calcularHash(cmsSignerInfo.getHashAlgorithm(), cmsSignerInfo.signerInformation.getSignature()));
        final ASN1InputStream signatureTimeStampAsn1InputStream = new ASN1InputStream(carimbo.getEncoded());
        signatureTimeStampAsn1InputStream.close();
        // Reparses the encoded token as a ContentInfo so it can be wrapped in a DERSet as the
        // attribute value.
        final ContentInfo signatureTimeStampContentInfo = ContentInfo.getInstance(signatureTimeStampAsn1InputStream.readObject());
        cmsSignerInfo.addUnsignedAttribute(
                new Attribute(id_aa_signatureTimeStampToken, new DERSet(signatureTimeStampContentInfo)));
    }

    /**
     * Adiciona ao SignerInformation o carimbo de assinatura, usando a política presente na assinatura ou a política ETSI configurada
     */
    private void aplicarPoliticaAssinatura(ContextoAssinaturaCades contextoAssinatura, AssinaturaCMS cmsSignerInfo, ContainerCMS cmsSignature) throws ExcecaoSigner {
        // The same pending vector is emptied before and after the policy lookup, so only the
        // generated timestamp attribute remains pending.
        contextoAssinatura.setGerarAssinaturaCompleta(false);

        cmsSignerInfo.unsignedAttributes = new ASN1EncodableVector();

        SignaturePolicyInfo signaturePolicy;

        final PoliticaAssinatura politicaAssinatura;
        // A signer whose policy identifier contains the fixed OID prefix gets its policy from the
        // CAdES LPA manager. Any other signer, including one with no policy, uses the policy
        // mapped to the configured perfilAssinaturaETSI in politicasETSI.
        if ((signaturePolicy = cmsSignerInfo.getSignaturePolicy()) != null && signaturePolicy.sigPolicyIdentifier.contains("2.16.76.1.7.1.")) {
            final GerenciadorLPA gerenciadorLPA = GerenciadorLPA.getInstance(Padrao.CADES);
            politicaAssinatura = gerenciadorLPA.getLPA(Padrao.CADES).getPoliticaAssinatura(signaturePolicy.sigPolicyIdentifier);
        }
        else {
            politicaAssinatura = politicasETSI.get(perfilAssinaturaETSI);
        }

        contextoAssinatura.setPoliticaAssinatura(politicaAssinatura);
        // The context's profile is taken from the chosen policy, so the timestamp generator below
        // works under that policy's profile rather than the ADRT profile the caller set.
        contextoAssinatura.setPerfilPolitica(politicaAssinatura.getPerfil());
        cmsSignerInfo.unsignedAttributes = new ASN1EncodableVector();
        cmsSignerInfo.addUnsignedAttribute(
                new SignatureTimestampAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0).gerarAtributo());
    }

    /**
     * Completa um CMSSignerInfo adicionando o atributo carimbo de assinatura ou atributo do tipo assinatura policy, dependendo dos dados da assinatura
     * Esse método retorna true se a adição foi realizada com sucesso, false se a adição não foi realizada, por serem mantidos os atributos originais
     */
	private boolean completarSignatarioAdrt(boolean substituirCarimbo, final AssinaturaCMS cmsSignerInfo, final ContainerCMS cmsSignature) throws ExcecaoX509, ExcecaoSigner, IOException {
		// Processes the signer unless the flag asks to keep timestamps and a valid one exists.
		// Because of the short-circuit, possuiCarimboValido is only called when substituirCarimbo
		// is false.
		if (!(!substituirCarimbo && possuiCarimboValido(cmsSignerInfo))) {
			// A certificate whose end date is already in the past is refused outright. That
			// ExcecaoCMS propagates and aborts the whole AD-RT call, not just this signer.
			if (cmsSignerInfo.certificate.getDataTermino().before(new Date())) {
				throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
			}

            final ContextoAssinaturaCades contextoAssinatura;
            
            (contextoAssinatura = new ContextoAssinaturaCades(cmsSignerInfo.certificate, Perfil.ADRT)).setAlgoritmoHash(cmsSignerInfo.getHashAlgorithm());
            contextoAssinatura.addBlocoDeAssinatura(cmsSignerInfo.signerInformation.getSignature());

            // Signers without signing references get a plain RFC 3161 token. The others get a
            // SignatureTimestampAttribute built under their signature policy.
            if (cmsSignerInfo.hasNoSigningReferences()) {
                // Assinatura Básica
                adicionarCarimboAssinatura(contextoAssinatura, cmsSignerInfo);

            } else {
                // Política de Assinatura
                aplicarPoliticaAssinatura(contextoAssinatura, cmsSignerInfo, cmsSignature);
            }

			// True means a timestamp was added. False means the signer kept its existing valid
			// timestamp, which the caller counts as kept.
			return true;
		}

		return false;
	}
	
    /**
     * Completa um ContainerCMS adicionando o atributo carimbo de assinatura no padrão AD-RT em todos os signatários, podendo os carimbos existentes ser ou não substituídos, dependendo da opção escolhida
     * Esse método retorna um InputStream de uma assinatura completa até o atributo carimbo de assinatura.
     */
	private InputStream completarAssinaturaAdrt(final InputStream Assinatura, final boolean SubstituirCarimbo) throws ExcecaoSigner {
		try {
			final ContainerCMS cmsSignature = new ContainerCMS(Assinatura, true);
			
			int signatariosMantidos = 0;
			// Starts with the number of top-level signers; each signer's counter-signature count
			// is added in the loop. Only counter-signatures one level below a signer are visited.
			int totalSignatarios = cmsSignature.signers.size();
			
			for(final AssinaturaCMS signatarioCms : cmsSignature.signers) {
				totalSignatarios += signatarioCms.counterSignatures.size();
				
				// Counter-signatures are completed before their parent signer, in the order the
				// container lists them.
				for(final AssinaturaCMS contraAssinante : signatarioCms.counterSignatures) {
					if (!completarSignatarioAdrt(SubstituirCarimbo, contraAssinante, cmsSignature)) {
						signatariosMantidos++;
					}
				}
				
				if (!completarSignatarioAdrt(SubstituirCarimbo, signatarioCms, cmsSignature)) {
					signatariosMantidos++;
				}
			}
			
			// Fails only when no signer at all was changed. Example: two signers, the first with
			// one counter-signature, gives a total of 3; if all three keep valid timestamps, 3 ==
			// 3 and the call fails, but if one was updated the signature is rebuilt.
			if (totalSignatarios == signatariosMantidos) {
				throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo.existente");
			}
			
			// Signatures that carried their content are rebuilt attached; the others are rebuilt
			// detached.
			if (cmsSignature.hasSignedContent) {
				return cmsSignature.buildAttachedSignature(true);
			}
			else {
				return cmsSignature.buildDetachedSignature();
			}
		}
		catch (Exception e) {
			// Every exception, including the ExcecaoCMS thrown just above, is rewrapped with the
			// generic completion key, so callers find the specific key only in the cause.
			throw new ExcecaoCMS("excecao.signer.cms.completar", e);
		}
	}
	
    //---------------------------------------------------
    // ------ Parte 2 - ADRV, ADRB, ADRC e ADRA -------
    //---------------------------------------------------

    /**
     * Completa os atributos não assinados de todos os signatários e contra-assinaturas da assinatura.
     * Esse método retorna um InputStream da assinatura completada.
     */
	private InputStream completarCms(final InputStream assinatura, final InputStream conteudoAssinadoStream) throws ExcecaoCMS {
		try {
			final ContainerCMS cmsSignature = new ContainerCMS(assinatura, true);

			// Only when external content is given is it turned into a file handler and set as the
			// container's content, for the contexts built per signer to read.
			if (conteudoAssinadoStream != null) {
				final CmsStreamUtils streamUtils = new CmsStreamUtils();
				cmsSignature.contentFile = streamUtils.toFileHandler(conteudoAssinadoStream);
			}

			try {
			for (final AssinaturaCMS signatarioCms : cmsSignature.signers) {
				for (final AssinaturaCMS cmsSignerInfo : signatarioCms.counterSignatures) {
                    // Counter-signatures are dispatched first, by the same rule as their parent:
                    // without signing references they take the basic flow, otherwise the
                    // policy-driven flow.
                    if (cmsSignerInfo.hasNoSigningReferences()) {
                        completarSignatarioBasico(cmsSignature, cmsSignerInfo);
                    } else {
                        completarSignatario(cmsSignature, cmsSignerInfo);
                    }
                }

                if (signatarioCms.hasNoSigningReferences()) {
                    completarSignatarioBasico(cmsSignature, signatarioCms);
                } else {
                    completarSignatario(cmsSignature, signatarioCms);
                }

            }

			}
			finally {
			// Closes and clears only the handler created here, so a later build or call does not
			// use a closed content file. Content parsed from the signature itself is left
			// untouched.
			if (conteudoAssinadoStream != null) {
				 cmsSignature.contentFile.closeQuietly();
				 cmsSignature.contentFile = null;
			}
			}
			
			// Unlike the AD-RT path, there is no check that something changed; the container is
			// always rebuilt.
			if (cmsSignature.hasSignedContent) {
				return cmsSignature.buildAttachedSignature(true);
			}
			else {
				return cmsSignature.buildDetachedSignature();
			}
		}
		catch(final Exception e) {
			// Any failure of any signer aborts the whole completion and is rewrapped with the
			// generic key.
			throw new ExcecaoCMS("excecao.signer.cms.completar", e);
		}
	}

    /**
     * Completa em uma assinatura até o atributo carimbo de assinatura, podendo ser no padrão AD-RT, AD-RV, AD-RC ou AD-RA.
     */
    private void completarSignatario(final ContainerCMS cmsSignature, final AssinaturaCMS cmsSignerInfo) throws Exception {
        ContextoAssinaturaCades contextoAssinatura;

        // The verification date defaults to now and moves back to the existing timestamp's time
        // when a valid one is found, so chains and revocation data are checked as of that moment.
        Date dataVerificacao = new Date();
        boolean carimboValido = false;
        Carimbo carimboAssinatura = null;

        // Signers that already have an archive timestamp (v2 or v3) are rejected with the adra key
        // instead of being completed.
        if (cmsSignerInfo.getTimeStampsByOid(SignatureOids.archiveTimestampV2).isEmpty() && cmsSignerInfo.getTimeStampsByOid(SignatureOids.archiveTimestampV3).isEmpty()) {
            boolean certificadoExpirado = false;

            if (possuiCarimboValido(cmsSignerInfo)) {
                carimboValido = true;
                carimboAssinatura = (Carimbo) cmsSignerInfo.getTimeStampsByOid(id_aa_signatureTimeStampToken).get(0);
                dataVerificacao = carimboAssinatura.getDataCarimbo();
                if (cmsSignerInfo.certificate.getDataTermino().before(carimboAssinatura.getDataCarimbo())) {
                    certificadoExpirado = true;
                }
            }
            // A certificate that expired before its timestamp's time, or has expired by now, is
            // refused. Because of the second test, even a signer with a valid earlier timestamp
            // cannot be completed after its certificate's end date.
            if (certificadoExpirado || cmsSignerInfo.certificate.getDataTermino().before(new Date())) {
                // Certificado expirado, não é possível adicionar atributos não assinados
                throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
            }

            final SignaturePolicyInfo signaturePolicy = cmsSignerInfo.getSignaturePolicy();

            // The profile starts as null and is set from the policy in the policy branch. ativo
            // reflects whether the container holds signed content, and the content file (null when
            // none was given) is passed along.
            contextoAssinatura = new ContextoAssinaturaCades(cmsSignerInfo.certificate, null);
            contextoAssinatura.setAlgoritmoHash(cmsSignerInfo.getHashAlgorithm());
            contextoAssinatura.addBlocoDeAssinatura(cmsSignerInfo.signerInformation.getSignature());
            contextoAssinatura.ativo = cmsSignature.hasSignedContent;
            contextoAssinatura.adicionarConteudo(cmsSignature.contentFile);
            contextoAssinatura.setTipoDadosRevogacao(tipoDadosRevogacao);
            // Publishes the verification date on the shared context before any revocation check or
            // attribute generator runs for this signer.
            contexto.setDataVerificacao(dataVerificacao);
            // Starts this signer's pending unsigned attributes from an empty vector; the
            // attributes below are added to it in order.
            cmsSignerInfo.unsignedAttributes = new ASN1EncodableVector();

            // Checked up front so a signer whose revocation data cannot be obtained fails before
            // any attribute is generated.
            verificarRevogacao(contextoAssinatura);

            if (signaturePolicy != null && signaturePolicy.sigPolicyIdentifier.contains("2.16.76.1.7.1.")) {
                final GerenciadorLPA gerenciadorLPA = GerenciadorLPA.getInstance(Padrao.CADES);
                final PoliticaAssinatura politicaAssinatura = gerenciadorLPA.getLPA(Padrao.CADES).getPoliticaAssinatura(signaturePolicy.sigPolicyIdentifier);

                // Contexto da assinatura
                contextoAssinatura.setPerfilPolitica(politicaAssinatura.getPerfil());
                contextoAssinatura.setPoliticaAssinatura(politicaAssinatura);
                contextoAssinatura.setVersaoPolitica(politicaAssinatura.getVersao());

                // Atributos não assinados obrigatórios
                final List<AtributoOpcional> opcionais = new ArrayList<AtributoOpcional>();
                // The policy's mandatory unsigned attributes are applied in the policy's own
                // order, with the revocation check repeated before each one. OIDs that do not map
                // to an optional attribute add null to the list.
                for (final String attrId : politicaAssinatura.getAtributosNaoAssinadosObrigatorios()) {
                    verificarRevogacao(contextoAssinatura);
                    opcionais.add(aplicarAtributoNaoAssinado(cmsSignature, cmsSignerInfo, carimboValido, carimboAssinatura, politicaAssinatura, contextoAssinatura, attrId));
                }
                // The removal applies to a copy, so later signers processed in the same call still
                // see the full requested list.
                final List<AtributoOpcional> restantes = new ArrayList<AtributoOpcional>(this.opcionais);
                // Drops the attributes already applied as mandatory, so requested attributes the
                // policy also requires are not added twice. Any null entries in the applied list
                // are harmless here.
                restantes.removeAll(opcionais);

                // ADRV, ADRC e ADRA
                final List<AtributoOpcional> sortedOptionalAttributes = ordenarAtributosOpcionais(restantes);

                if (!restantes.isEmpty()) {
                    for (final AtributoOpcional attr : sortedOptionalAttributes) {
                        verificarRevogacao(contextoAssinatura);
                        aplicarAtributoNaoAssinado(cmsSignature, cmsSignerInfo, carimboValido, carimboAssinatura, politicaAssinatura, contextoAssinatura, attr.getOid());
                    }
                }
            }
            else {
                // Assinatura CAdES B
                contextoAssinatura.setPoliticaAssinatura(new PoliticaCadesB(null));
                // Signers with no policy, or with a policy outside the LPA prefix, are completed
                // with the ETSI optional attributes under a CAdES B policy object.
                completarAtributosOpcionais(cmsSignature, cmsSignerInfo.certificate, contextoAssinatura, cmsSignerInfo, carimboValido, carimboAssinatura);
            }
        }
        else {
            throw new ExcecaoCMS("excecao.signer.cms.completar.adra");
        }
    }

    /**
     * Completa os atributos opcionais ETSI (valores de certificados, valores de revogação, carimbo de assinatura e carimbo de arquivamento)
     */
    private void completarAtributosOpcionais(final ContainerCMS cmsSignature, final X509Certificado certificado, final ContextoAssinaturaCades contextoAssinatura,
            final AssinaturaCMS cmsSignerInfo, final boolean carimboValido, final Carimbo carimboAssinatura) throws ExcecaoSigner, ExcecaoX509,
            IOException, CMSException {
        // Rejects a request that is not empty but contains none of the four attributes this flow
        // supports, listing the requested names. Example: [REFERENCIA_CERTIFICADOS,
        // CARIMBO_REFERENCIAS] gives "REFERENCIA_CERTIFICADOS, CARIMBO_REFERENCIAS, ", trimmed to
        // drop the final comma and space. A request with at least one supported entry passes, and
        // its other entries are ignored.
        if (!this.opcionais.isEmpty() && !this.opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && !this.opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) && !this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) && !this.opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
            final StringBuilder atributosOpcionais = new StringBuilder();

            for (final AtributoOpcional opcional : this.opcionais) {
                atributosOpcionais.append(opcional.name() + ", ");
            }

            final String listaOpcionais = atributosOpcionais.toString();
            throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.etsi", listaOpcionais.substring(0, listaOpcionais.length() - 2));
        }

        // Also adds the signer's chain to the container when certificate values were requested.
        final List<X509Certificado> cadeiaCertificado = obterCadeiaCertificados(cmsSignature, certificado);

        if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
            // The chain from contexto does not include the certificate itself, so it is prepended
            // to fetch CRLs for the signer's certificate and every certificate above it.
            cadeiaCertificado.add(0, certificado);
            cmsSignature.addCrls(contexto.getLCRs(cadeiaCertificado));
        }

        completarCarimboAssinatura(cmsSignature, cmsSignerInfo, carimboAssinatura, carimboValido);

        if (this.opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
            // Archive timestamps cover the signature as it is now, so the verification date is
            // reset to the current time before generating it, overriding a date taken from an
            // existing timestamp.
            contexto.setDataVerificacao(new Date());
            cmsSignerInfo.addUnsignedAttribute(new ArchiveTimestampAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0).gerarAtributo());
        }
    }

    /**
     * Completa em uma assinatura até o atributo carimbo de assinatura, utilizando o perfil Básica
     */
    private void completarSignatarioBasico(final ContainerCMS cmsSignature, final AssinaturaCMS cmsSignerInfo) throws ExcecaoSigner, ExcecaoX509,
            IOException, CMSException {
        // Same validation as the ETSI flow, except that the archive timestamp is not accepted, so
        // a request holding only CARIMBO_ARQUIVAMENTO fails here. This flow never adds an archive
        // timestamp.
        if (!this.opcionais.isEmpty() && !this.opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && !this.opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) && !this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
            final StringBuilder atributosOpcionais = new StringBuilder();

            for (final AtributoOpcional opcional : this.opcionais) {
                atributosOpcionais.append(opcional.name() + ", ");
            }

            final String listaOpcionais = atributosOpcionais.toString();
            throw new ExcecaoCMS("excecao.signer.cms.completar.atributos.invalidos.basica", listaOpcionais.substring(0, listaOpcionais.length() - 2));
        }

        cmsSignerInfo.unsignedAttributes = new ASN1EncodableVector();
        final X509Certificado certificado = cmsSignerInfo.certificate;
        // Fetched before the expiry check, so a failed chain lookup is reported first when
        // certificate or revocation values were requested.
        final List<X509Certificado> cadeiaCertificado = obterCadeiaCertificados(cmsSignature, certificado);

        Date dataVerificacao = new Date();
        boolean carimboValido = false;
        boolean certificadoExpirado = false;
        Carimbo carimboAssinatura = null;
        if (possuiCarimboValido(cmsSignerInfo)) {
            carimboValido = true;
            carimboAssinatura = (Carimbo) cmsSignerInfo.getTimeStampsByOid(id_aa_signatureTimeStampToken).get(0);
            dataVerificacao = carimboAssinatura.getDataCarimbo();
            if (cmsSignerInfo.certificate.getDataTermino().before(carimboAssinatura.getDataCarimbo())) {
                certificadoExpirado = true;
            }
        }
        // The same expiry rule as the policy flow: expired before the existing timestamp's time,
        // or expired by now, aborts the call.
        if (certificadoExpirado || cmsSignerInfo.certificate.getDataTermino().before(new Date())) {
            // Certificado expirado, não é possível adicionar atributos não assinados
            throw new ExcecaoCMS("excecao.signer.cms.completar.certificado.expirado");
        }
        contexto.setDataVerificacao(dataVerificacao);
        // ADRV
        if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
            // The certificate is prepended because the chain from contexto does not include it, so
            // its own CRL is fetched too.
            cadeiaCertificado.add(0, certificado);
            cmsSignature.addCrls(contexto.getLCRs(cadeiaCertificado));
        }

        completarCarimboAssinatura(cmsSignature, cmsSignerInfo, carimboAssinatura, carimboValido);
    }

    /**
     * Completa o atributo carimbo de assinatura de uma assinatura a partir da flag carimboValido e das opcionais presentes na propriedade opcionais dessa classe
     */
    private void completarCarimboAssinatura(final ContainerCMS cmsSignature, final AssinaturaCMS cmsSignerInfo, final Carimbo carimboAssinatura, final boolean carimboValido) throws ExcecaoSigner, ExcecaoX509,
            IOException, CMSException {
        CMSSignedData carimbo;

        // Carimbo assinatura
        if (this.opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) && !carimboValido) {
            cmsSignerInfo.unsignedAttributes = new ASN1EncodableVector();
            // The new token is requested under a basic profile and policy with no signer
            // certificate, over the hash of the signature value.
            final ContextoAssinaturaCades contextoAssinatura = new ContextoAssinaturaCades(null, Perfil.BASICA);
            contextoAssinatura.setPoliticaAssinatura(new BasicSignaturePolicy(null));
            contextoAssinatura.setAlgoritmoHash(cmsSignerInfo.getHashAlgorithm());
            carimbo = contexto.gerarCarimbo(contextoAssinatura, calcularHash(cmsSignerInfo.getHashAlgorithm(), cmsSignerInfo.signerInformation.getSignature()));
            // The token is parsed as a Carimbo only to read the timestamp authority's certificate,
            // so that its chain and CRLs can be added to the container like the signer's.
            final Carimbo carimboTemp = new Carimbo(new ByteArrayInputStream(carimbo.getEncoded()));
            final X509Certificado certificado = carimboTemp.getCertificado();
            final List<X509Certificado> cadeiaCertificados = obterCadeiaCertificados(cmsSignature, certificado);

            if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                cadeiaCertificados.add(0, certificado);
                cmsSignature.addCrls(contexto.getLCRs(cadeiaCertificados));
            }

            final ASN1InputStream carimboAsn1InputStream = new ASN1InputStream(carimbo.getEncoded());
            carimboAsn1InputStream.close();
            final ContentInfo carimboContentInfo = ContentInfo.getInstance(carimboAsn1InputStream.readObject());
            cmsSignerInfo.addUnsignedAttribute(new Attribute(id_aa_signatureTimeStampToken, new DERSet(carimboContentInfo)));
        }
        else if(carimboValido) {
            // The callers emptied the pending vector, so the valid existing token is re-encoded
            // and added back here. Its authority's chain and CRLs are added under the same options
            // as for a new token.
            carimbo = new CMSSignedData(carimboAssinatura.getCMSSignedData().getEncoded());
            final X509Certificado certificado = carimboAssinatura.getCertificado();
            final List<X509Certificado> cadeiaCertificados = obterCadeiaCertificados(cmsSignature, certificado);

            if (this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                cadeiaCertificados.add(0, certificado);
                cmsSignature.addCrls(contexto.getLCRs(cadeiaCertificados));
            }

            final ASN1InputStream carimboAsn1InputStream = new ASN1InputStream(carimbo.getEncoded());
            final ContentInfo carimboContentInfo = ContentInfo.getInstance(carimboAsn1InputStream.readObject());
            carimboAsn1InputStream.close();
            cmsSignerInfo.addUnsignedAttribute(new Attribute(id_aa_signatureTimeStampToken, new DERSet(carimboContentInfo)));
        }
    }

    /**
     * Verifica se os dados de revogação (OCSP ou LCRs) da cadeia do certificado podem ser obtidos
     */
    private void verificarRevogacao(final ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner {
        RespostaOCSP resposta = null;
        // The chain returned by contexto starts at the issuer: its first element is passed as the
        // issuer for the OCSP request.
        final List<X509Certificado> caminhoCertificacao = contexto.getCadeia(contextoAssinatura.getCertificado());
        final TipoDadosRevogacao tipo;
        // Unless the revocation type is LCR, OCSP is tried first. A failure is rethrown only when
        // the type is exactly OCSP; for other types, including null, it falls back to CRLs.
        if ((tipo = contextoAssinatura.getTipoDadosRevogacao()) != TipoDadosRevogacao.LCR) {
            try {
                resposta = contexto.getRespostaOCSP(contextoAssinatura.getCertificado(), caminhoCertificacao.get(0));
            }
            catch (final ExcecaoSigner excecaosigner) {
                if (tipo == TipoDadosRevogacao.OCSP)
                    throw excecaosigner;
            }
        }

        // Without an OCSP answer, the certificate itself must also be covered by a CRL, so it is
        // prepended to the list.
        if (resposta == null)
            caminhoCertificacao.add(0, contextoAssinatura.getCertificado());

        // Expects one CRL for every certificate in the list except the last. Example: with chain
        // [issuer, root] and no OCSP answer, the list becomes [cert, issuer, root] and 2 CRLs are
        // required; with an OCSP answer only 1 CRL is required.
        if (contexto.getLCRs(caminhoCertificacao).size() != caminhoCertificacao.size() - 1) {
            throw new ExcecaoCMS("excecao.signer.cms.completar.lcr.incompleta");
        }
        // Removes the prepended certificate, so the list received from getCadeia is left as it was
        // returned.
        if (resposta == null) {
            caminhoCertificacao.remove(0);
        }
    }

    /**
     * Obtém a cadeia de certificados de um certificado e adiciona em um ContainerCMS a cadeia de certificados, a partir da flag da propriedade opcionais dessa classe
     */
    private List<X509Certificado> obterCadeiaCertificados(final ContainerCMS cmsSignature, final X509Certificado certificado) throws ExcecaoCMS {
        List<X509Certificado> cadeiaCertificados = new ArrayList<X509Certificado>();
        try {
            // A failure to build the chain is reported when certificate or revocation values were
            // requested; otherwise the list stays empty. Callers may prepend a certificate to it.
            cadeiaCertificados = contexto.getCadeia(certificado);
        } catch (final Exception e) {
            if (this.opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) || this.opcionais.contains(AtributoOpcional.VALORES_REVOGACAO))
                throw new ExcecaoCMS("excecao.signer.cms.completar", e);
        }
        // Puts the chain in the container when certificate values were requested. On a tolerated
        // failure the list is empty and nothing is added.
        if (this.opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
            cmsSignature.addCertificates(cadeiaCertificados);
        }

        return cadeiaCertificados;
    }

    /**
     * Retorna os atributos opcionais presentes na lista, na ordem em que devem ser adicionados
     */
    private static List<AtributoOpcional> ordenarAtributosOpcionais(final List<AtributoOpcional> opcionaisAtuais) {
        // Builds a fixed order: signature timestamp, then certificate and revocation references,
        // the references timestamp, certificate and revocation values, and the archive timestamp
        // last. Under CAdES the references timestamp covers the attributes before it, and the
        // archive timestamp covers everything added before it. Entries outside these seven are
        // dropped, and duplicates collapse into one.
        final List<AtributoOpcional> sortedOptionalAttributes = new ArrayList<AtributoOpcional>();

        if (opcionaisAtuais.contains(AtributoOpcional.CARIMBO_ASSINATURA)) {
            sortedOptionalAttributes.add(AtributoOpcional.CARIMBO_ASSINATURA);
        }
        if (opcionaisAtuais.contains(AtributoOpcional.REFERENCIA_CERTIFICADOS)) {
            sortedOptionalAttributes.add(AtributoOpcional.REFERENCIA_CERTIFICADOS);
        }
        if (opcionaisAtuais.contains(AtributoOpcional.REFERENCIA_REVOGACAO)) {
            sortedOptionalAttributes.add(AtributoOpcional.REFERENCIA_REVOGACAO);
        }
        if (opcionaisAtuais.contains(AtributoOpcional.CARIMBO_REFERENCIAS)) {
            sortedOptionalAttributes.add(AtributoOpcional.CARIMBO_REFERENCIAS);
        }
        if (opcionaisAtuais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
            sortedOptionalAttributes.add(AtributoOpcional.VALORES_CERTIFICADOS);
        }
        if (opcionaisAtuais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
            sortedOptionalAttributes.add(AtributoOpcional.VALORES_REVOGACAO);
        }
        if (opcionaisAtuais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
            sortedOptionalAttributes.add(AtributoOpcional.CARIMBO_ARQUIVAMENTO);
        }

        return sortedOptionalAttributes;
    }

    /**
     * Aplica um atributo não assinado a um AssinaturaCMS a partir dos dados da assinatura
     */
    private AtributoOpcional aplicarAtributoNaoAssinado(final ContainerCMS cmsSignature, final AssinaturaCMS cmsSignerInfo, final boolean carimboValido,
            final Carimbo carimboAssinatura, final PoliticaAssinatura politicaAssinatura, final ContextoAssinaturaCades contextoAssinatura,
            final String attrId) throws ExcecaoCMS, IOException {
        // Dispatches on the OID string. Reference and value attributes return their matching
        // optional constant. LPA artifact, LPA signature and policy attributes are added but
        // return null. An unknown OID adds nothing and returns null.
        if (id_aa_ets_certificateRefs.getId().equals(attrId)) {
            final CertificateRefsAttribute atributo = new CertificateRefsAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            cmsSignerInfo.addUnsignedAttribute(atributo.gerarAtributo());
            return AtributoOpcional.REFERENCIA_CERTIFICADOS;
        }

        if (id_aa_ets_revocationRefs.getId().equals(attrId)) {
            final RevocationRefsAttribute atributo = new RevocationRefsAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            cmsSignerInfo.addUnsignedAttribute(atributo.gerarAtributo());
            return AtributoOpcional.REFERENCIA_REVOGACAO;
        }

        if (id_aa_ets_certValues.getId().equals(attrId)) {
            final CertValuesAttribute atributo = new CertValuesAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            cmsSignerInfo.addUnsignedAttribute(atributo.gerarAtributo());
            return AtributoOpcional.VALORES_CERTIFICADOS;
        }

        if (id_aa_ets_revocationValues.getId().equals(attrId)) {
            final RevocationValuesAttribute atributo = new RevocationValuesAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            cmsSignerInfo.addUnsignedAttribute(atributo.gerarAtributo());
            return AtributoOpcional.VALORES_REVOGACAO;
        }
        if (SignatureOids.lpaArtifactAttrOid.getId().equals(attrId)) {
            final LpaArtifactAttribute atributo = new LpaArtifactAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            cmsSignerInfo.addUnsignedAttribute(atributo.gerarAtributo());
        }
        else if (SignatureOids.lpaSignatureAttrOid.getId().equals(attrId)) {
            final LpaSignatureAttribute atributo = new LpaSignatureAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            cmsSignerInfo.addUnsignedAttribute(atributo.gerarAtributo());
        }
        else if (SignatureOids.policyAttrOid.getId().equals(attrId)) {
            final PolicyAttribute atributo = new PolicyAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            cmsSignerInfo.addUnsignedAttribute(atributo.gerarAtributo());
        }
        else if (id_aa_signatureTimeStampToken.getId().equals(attrId)) {
            byte[] carimbo;
            // Without a valid existing token, a new signature timestamp is generated and the first
            // value of the resulting attribute is encoded. Otherwise the existing token's bytes
            // are reused. Either way, criarAtributoCarimbo then gives the token its own unsigned
            // attributes.
            if (!carimboValido) {
                final SignatureTimestampAttribute carimboAssinatura1 = new SignatureTimestampAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
                carimbo = carimboAssinatura1.gerarAtributo().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
            }
            else {
                carimbo = carimboAssinatura.getCMSSignedData().getEncoded();
            }
            cmsSignerInfo.addUnsignedAttribute(criarAtributoCarimbo(cmsSignerInfo, carimbo, politicaAssinatura, id_aa_signatureTimeStampToken));
            return AtributoOpcional.CARIMBO_ASSINATURA;
        }
        else if (id_aa_ets_escTimeStamp.getId().equals(attrId)) {
            // The references timestamp is generated by its digest attribute and then wrapped the
            // same way as the signature timestamp, under its own OID.
            final EscTimeStampDigestAttribute carimboReferencias = new EscTimeStampDigestAttribute(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            byte[] carimbo = carimboReferencias.gerarAtributo().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
            cmsSignerInfo.addUnsignedAttribute(criarAtributoCarimbo(cmsSignerInfo, carimbo, politicaAssinatura, id_aa_ets_escTimeStamp));
            return AtributoOpcional.CARIMBO_REFERENCIAS;
        }
        else if (SignatureOids.archiveTimestampV2.getId().equals(attrId)) {
            // Resets the shared verification date to now before the archive timestamp is
            // generated, since it covers the current state of the signature.
            contexto.setDataVerificacao(new Date());
            final TimestampDigestCalculator carimboValores = new TimestampDigestCalculator(contextoAssinatura, contexto, cmsSignature, cmsSignerInfo, 0);
            final byte[] carimbo = carimboValores.gerarAtributo().getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
            cmsSignerInfo.addUnsignedAttribute(criarAtributoCarimbo(cmsSignerInfo, carimbo, politicaAssinatura, SignatureOids.archiveTimestampV2));
            return AtributoOpcional.CARIMBO_ARQUIVAMENTO;
        }
        return null;
    }

    /**
     * Cria um atributo do tipo carimbo a partir do conteúdo do carimbo, adicionando ao carimbo os atributos não assinados exigidos pela política
     */
    private Attribute criarAtributoCarimbo(final AssinaturaCMS cmsSignerInfo, final byte[] conteudoCarimbo, final PoliticaAssinatura politicaAssinatura,
            final ASN1ObjectIdentifier idType) throws ExcecaoCMS {
        CMSSignedData carimbo;

        try {
            carimbo = new CMSSignedData(conteudoCarimbo);

            // The first certificate in the token's store is used as the authority certificate, and
            // the first signer info as the signer whose unsigned attributes are replaced.
            final X509CertificateHolder ch = (X509CertificateHolder) carimbo.getCertificates().getMatches(null).iterator().next();
            final X509Certificado certificado = new X509Certificado(new ByteArrayInputStream(ch.getEncoded()));

            final SignerInformation signerInformation = (SignerInformation) carimbo.getSignerInfos().getSigners().iterator().next();
            // The token's context uses the policy's profile and version, the outer signer's hash
            // algorithm and the configured revocation type, so the reference and value attributes
            // follow the same policy.
            final ContextoAssinaturaCades contextoAssinatura = new ContextoAssinaturaCades(certificado, politicaAssinatura.getPerfil());
            contextoAssinatura.setAlgoritmoHash(cmsSignerInfo.getHashAlgorithm());
            contextoAssinatura.setPoliticaAssinatura(politicaAssinatura);
            contextoAssinatura.setVersaoPolitica(politicaAssinatura.getVersao());
            contextoAssinatura.setTipoDadosRevogacao(tipoDadosRevogacao);

            ASN1EncodableVector atributosVector = new ASN1EncodableVector();
            // The authority's revocation data must be available before the token is enriched; an
            // incomplete CRL set fails here with the lcr.incompleta key.
            verificarRevogacao(contextoAssinatura);

            final List<AtributoOpcional> opcionais = new ArrayList<AtributoOpcional>();
            // The policy's mandatory reference and value attributes are always added to the token.
            // Other mandatory OIDs add nothing and contribute null.
            for (final String attrId : politicaAssinatura.getAtributosNaoAssinadosObrigatorios()) {
                opcionais.add(adicionarAtributoNaoAssinado(contextoAssinatura, atributosVector, attrId));
            }
            // Keeps only the mandatory ones that were also requested and removes them from the
            // shared list, so the loop below adds requested attributes without duplicating them.
            // Example: mandatory [certificate refs, revocation refs] and requested
            // [CARIMBO_ASSINATURA, VALORES_CERTIFICADOS, REFERENCIA_CERTIFICADOS] leaves
            // REFERENCIA_CERTIFICADOS here, and the loop adds certificate values. A requested
            // entry whose OID is none of the four handled adds nothing.
            opcionais.retainAll(this.opcionais);
            this.opcionais.removeAll(opcionais);

            for (final AtributoOpcional attr : this.opcionais) {
                adicionarAtributoNaoAssinado(contextoAssinatura, atributosVector, attr.getOid());
            }

            // Re-adds the requested entries removed above, so the field again holds them, now
            // after the other entries.
            this.opcionais.addAll(opcionais);

            // The token's unsigned attributes are replaced only when something was built. The
            // rebuilt token holds just this one signer.
            if (atributosVector.size() != 0) {
                SignerInformation novoSigner = SignerInformation.replaceUnsignedAttributes(signerInformation, new AttributeTable(atributosVector));
                carimbo = CMSSignedData.replaceSigners(carimbo, new SignerInformationStore(Collections.singleton(novoSigner)));
            }

            final ASN1InputStream carimboAsn1InputStream = new ASN1InputStream(carimbo.getEncoded());
            final ContentInfo carimboContentInfo = ContentInfo.getInstance(carimboAsn1InputStream.readObject());
            carimboAsn1InputStream.close();

            return new Attribute(idType, new DERSet(carimboContentInfo));
        }
        catch (final ExcecaoCMS excecao) {
            // ExcecaoCMS passes through unchanged so specific keys such as lcr.incompleta survive.
            // Any other failure is wrapped with the carimbo key.
            throw excecao;
        }
        catch (final Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.completar.carimbo", e);
        }
    }

    /**
     * Adiciona ao vetor de atributos o atributo não assinado de referências ou de valores correspondente ao OID informado
     */
    private AtributoOpcional adicionarAtributoNaoAssinado(final ContextoAssinaturaCades contextoAssinatura, final ASN1EncodableVector atributosVector,
            final String attrId) throws ExcecaoCMS {
        // Builds attributes for the timestamp token's certificate from the context alone; the
        // container and signer arguments are null. It returns the matching constant, or null when
        // the OID is not one of the four reference or value attributes.
        if (id_aa_ets_certificateRefs.getId().equals(attrId)) {
            final CertificateRefsAttribute referenciasCertificados = new CertificateRefsAttribute(contextoAssinatura, contexto, null, null, 0);
            atributosVector.add(referenciasCertificados.gerarAtributo());
            return AtributoOpcional.REFERENCIA_CERTIFICADOS;
        }
        else if (id_aa_ets_revocationRefs.getId().equals(attrId)) {
            final RevocationRefsAttribute referenciasRevogacao = new RevocationRefsAttribute(contextoAssinatura, contexto, null, null, 0);
            atributosVector.add(referenciasRevogacao.gerarAtributo());
            return AtributoOpcional.REFERENCIA_REVOGACAO;
        }
        else if (id_aa_ets_certValues.getId().equals(attrId)) {
            final CertValuesAttribute valoresCertificados = new CertValuesAttribute(contextoAssinatura, contexto, null, null, 0);
            atributosVector.add(valoresCertificados.gerarAtributo());
            return AtributoOpcional.VALORES_CERTIFICADOS;
        }
        else if (id_aa_ets_revocationValues.getId().equals(attrId)) {
            final RevocationValuesAttribute valoresRevogacao = new RevocationValuesAttribute(contextoAssinatura, contexto, null, null, 0);
            atributosVector.add(valoresRevogacao.gerarAtributo());
            return AtributoOpcional.VALORES_REVOGACAO;
        }
        return null;
    }
    
}
