/*
 * Checks whether the CRLs stored in a PDF's DSS cover the certificate chain of a signature or
 * timestamp, and records errors, alerts or info on the status. During construction, loadData
 * parses each stream in the DSS CRLS array and puts it both in the per-object cache and in the
 * chain manager's CRL cache. verificar then reads the CRL array that the policy names, resolves
 * its references through that cache and matches CRLs to certificates. When the CRLs do not cover
 * the chain, it reports them as missing, invalid or incomplete and asks the chain manager for
 * outside CRLs. certificados, certificadoAssinante, possuiOcsp, ignorarPrimeiro and settings must
 * all be set before verificar.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.UteisCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

public final class CrlVerifier extends AbstractVerification {
    /**
     * Holds the CRLs that matchLcrs matched to a certificate; fetchCrls replaces it with the CRLs
     * returned by the chain manager.
     */
    public List<X509LCR> lcrs = new ArrayList<>();
    public List<X509Certificado> certificados;
    public boolean possuiOcsp;
    /**
     * When true, the first entry of certificados is left out of matching, and, if a profile is
     * set, the signer is not prepended before fetching.
     */
    public boolean ignorarPrimeiro;
    public X509Certificado certificadoAssinante;
    /**
     * Set by matchLcrs when the only certificate left without a CRL issued the signer's
     * certificate, OCSP data is present and no certificate is skipped. It suppresses the invalid
     * and incomplete CRL errors and drives checkOcsp. Nothing in this class sets it back to false.
     */
    private boolean certificadoEmissorEncontrado = false;

    public CrlVerifier(GerenciadorDeCadeiaELCR chainManager, COSDictionary dss) {
        super(chainManager, dss);
    }

    private void setPossuiOcsp(boolean possuiOcsp) {
        this.possuiOcsp = possuiOcsp;
    }

    private void setIgnorarPrimeiro(boolean ignorarPrimeiro) {
        this.ignorarPrimeiro = ignorarPrimeiro;
    }

    private void setCertificados(List<X509Certificado> certificados) {
        this.certificados = certificados;
    }

    private void setCertificadoAssinante(X509Certificado certificadoAssinante) {
        this.certificadoAssinante = certificadoAssinante;
    }

    private List<X509LCR> getLcrs() {
        return this.lcrs;
    }

    @Override
    public final void verificar(StatusAbstract status, COSDictionary dss) {
        super.verificar(status, dss);
        // Clears the CRLs left from an earlier run so they do not count toward this run's
        // coverage.
        this.lcrs.clear();
        List<X509LCR> listLcrs = this.extractLcrs(dss);
        // Works on a copy, because matchLcrs removes entries and fetchCrls later needs
        // certificados in full. certificados must be non-null, and it must also be non-empty when
        // ignorarPrimeiro is set.
        List<X509Certificado> cachedCerts = new ArrayList<>(this.certificados);
        int lcrsQuantity = listLcrs.size();
        if (this.ignorarPrimeiro) {
            cachedCerts.remove(0);
        }

        // Counted after the optional skip and before matching. checkRequiredAttributes compares
        // this count with the list's later size: with 3 certificates and none matched, both are 3,
        // which selects the invalid-CRL error.
        int certificadosQuantidade = cachedCerts.size();
        boolean crlOk = this.matchLcrs(listLcrs, cachedCerts);
        // The CRLs embedded in the DSS do not cover the chain
        if (!crlOk) {
            this.checkRequiredAttributes(lcrsQuantity, certificadosQuantidade, cachedCerts);
        }
        this.checkOcsp(crlOk);
    }

    @Override
    protected final void loadData(COSDictionary dss) {
        if (dss == null) {
            return;
        }
        COSBase crls = dss.getItem(IdentificadoresAtributosPdf.CRLS);
        COSArray encodedCertificates = null;
        if (crls instanceof COSArray) {
            encodedCertificates = (COSArray)crls;
        } else if (crls instanceof COSObject) {
            encodedCertificates = (COSArray)((COSObject)crls).getObject();
        }

        if (encodedCertificates != null) {
            for(int index = 0; index < encodedCertificates.size(); ++index) {
                try {
                    COSObject cosObject = (COSObject)encodedCertificates.get(index);
                    COSStream cosStream = (COSStream)cosObject.getObject();
                    ByteArrayInputStream bais;
                    // Reads the whole stream into a byte buffer, and try-with-resources closes the
                    // PDF stream before parsing.
                    try (InputStream in = cosStream.createInputStream()) {
                        bais = new ByteArrayInputStream(IOUtils.toByteArray(in));
                    }
                    X509LCR lcr = new X509LCR(bais, "SUN");
                    this.cache.put(cosObject.getObjectNumber(), lcr);
                    this.chainManager.getCacheLCR().put(UteisCache.getChaveLCR(lcr), lcr);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Needs settings to be non-null. When the policy lists required DSS attributes, ADRA or ADRC
     * at version 1.0 read the CRLS key and other profiles read the CRL key; for example, ADRC 1.0
     * reads CRLS and ADRC 2.0 reads CRL. Without such a list the literal key "CRL" is used. A
     * missing key yields an empty list.
     */
    private List<X509LCR> extractLcrs(COSDictionary dss) {
        List<X509LCR> listLcrs = new ArrayList<>();
        if (dss == null) {
            return listLcrs;
        } else {
            COSArray encodedLcrs = null;
            String lcrType = "CRL";
            if (settings.getAtributosDSSObrigatoriosVerificacao() != null) {
                settings.getAtributosDSSObrigatoriosVerificacao();
                Perfil sub = settings.getPerfil();
                float version = settings.getVersao();
                lcrType = (sub != Perfil.ADRA && sub != Perfil.ADRC || version != 1.0F) ? IdentificadoresAtributosPdf.CRL : IdentificadoresAtributosPdf.CRLS;
            }

            encodedLcrs = (COSArray)dss.getDictionaryObject(lcrType);
            if (encodedLcrs != null) {
                listLcrs = this.lcrsFromArray(encodedLcrs);
            }

            return listLcrs;
        }
    }

    /**
     * Each CRL issued by the current certificate is moved from listLcrs into lcrs. A certificate
     * that issued at least one CRL is removed, and the scan restarts from the first remaining
     * certificate, so issuerCert ends as the last certificate removed. For example, with the chain
     * [intermediate, root] and a CRL from each, the intermediate is removed first and the root
     * last. The result is true only if every certificate matched and the root's authority key
     * equals its subject key.
     */
    private boolean matchLcrs(List<X509LCR> listLcrs, List<X509Certificado> cachedCerts) {
        if (listLcrs.isEmpty()) {
            return false;
        } else {
            boolean crlOk = false;

            X509Certificado issuerCert = null;
            // Works on the caller's list, so only unmatched certificates remain in it.
            List<X509Certificado> currentCerts = cachedCerts;

            for(int index = 0; index < currentCerts.size(); ++index) {
                boolean issuerMatched = false;
                X509Certificado toMatch = currentCerts.get(index);

                for(int i = 0; i < listLcrs.size(); ++i) {
                    X509LCR lcr = listLcrs.get(i);
                    if (lcr.isEmitida(toMatch)) {
                        this.lcrs.add(lcr);
                        // Steps the index back so that the CRL which shifted into the removed slot
                        // is still checked.
                        listLcrs.remove(i--);
                        issuerMatched = true;
                    }
                }

                if (issuerMatched) {
                    issuerCert = currentCerts.remove(index);
                    // restart from the first remaining certificate
                    index = -1;
                }
            }

            if (!this.lcrs.isEmpty() && currentCerts.isEmpty() && issuerCert != null
                    && issuerCert.getChaveDaAutoridade().equals(issuerCert.getChaveDeEntidade())) {
                crlOk = true;
            }

            // certificadoAssinante must be non-null whenever exactly one certificate is left
            // unmatched.
            if (currentCerts.size() == 1 && this.certificadoAssinante.isEmitido(currentCerts.get(0)) && this.possuiOcsp && !this.ignorarPrimeiro) {
                this.certificadoEmissorEncontrado = true;
            }

            return crlOk;
        }
    }

    /**
     * Reports errors only under the ADRC and ADRA profiles, using the signature key when the
     * status is a StatusAssinaturaAbstract and the timestamp key otherwise. The checks run in
     * order: no CRL found under the DSS key means absent; no certificate matched means invalid;
     * some but not all matched means incomplete. For example, with 2 certificates and 1 matched,
     * the size is 1 against a count of 2 and lcrs is non-empty, so the result is incomplete.
     * fetchCrls runs for every profile.
     */
    private void checkRequiredAttributes(int lcrsQuantity, int certificadosQuantidade, List<X509Certificado> cachedCerts) {
        Perfil perfil = this.settings != null ? this.settings.getPerfil() : null;
        if (perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
            if (lcrsQuantity == 0) {
                if (this.status instanceof StatusAssinaturaAbstract) {
                    this.addMessage("erro.assinatura.atributo.obrigatorio.ausente.crl", StatusVerificacaoEnum.INVALIDO);
                } else {
                    this.addMessage("erro.carimbo.atributo.obrigatorio.ausente.crl", StatusVerificacaoEnum.INVALIDO);
                }
            } else if (cachedCerts.size() == certificadosQuantidade && !this.certificadoEmissorEncontrado) {
                if (this.status instanceof StatusAssinaturaAbstract) {
                    this.addMessage("erro.assinatura.atributo.obrigatorio.invalido.crl", StatusVerificacaoEnum.INVALIDO);
                } else {
                    this.addMessage("erro.carimbo.atributo.obrigatorio.invalido.crl", StatusVerificacaoEnum.INVALIDO);
                }
            } else if (!cachedCerts.isEmpty() && !this.lcrs.isEmpty() && !this.certificadoEmissorEncontrado) {
                if (this.status instanceof StatusAssinaturaAbstract) {
                    this.addMessage("erro.assinatura.atributo.obrigatorio.incompleto.crl", StatusVerificacaoEnum.INVALIDO);
                } else {
                    this.addMessage("erro.carimbo.atributo.obrigatorio.incompleto.crl", StatusVerificacaoEnum.INVALIDO);
                }
            }
        }

        this.fetchCrls();
    }

    /**
     * Prepends the signer so the chain manager receives the whole chain, and removes it afterwards
     * under the same condition so certificados ends unchanged. Any exception from getLCR is caught
     * and noted as info, so that removal still runs. Info messages are added only when the
     * standard is not PDF.
     */
    private void fetchCrls() {
        if (!this.ignorarPrimeiro || this.settings.getPerfil() == null) {
            this.certificados.add(0, this.certificadoAssinante);
        }

        this.chainManager.setDataDeVerificacao(this.verificationDate);

        try {
            this.lcrs = new ArrayList<X509LCR>(this.chainManager.getLCR(this.certificados));
            if (this.status instanceof StatusAssinaturaAbstract) {
                if (this.settings.getPadrao() != Padrao.PDF) {
                    this.addMessage("info.assinatura.crl.externo", null);
                }
            } else if (this.settings.getPadrao() != Padrao.PDF) {
                this.addMessage("info.carimbo.crl.externo", null);
            }
        } catch (Exception e) {
            if (this.status instanceof StatusAssinaturaAbstract) {
                if (this.settings.getPadrao() != Padrao.PDF) {
                    this.addMessage("info.assinatura.crl.externo.erro", null);
                }
            } else if (this.settings.getPadrao() != Padrao.PDF) {
                this.addMessage("info.carimbo.crl.externo.erro", null);
            }
        }

        if (!this.ignorarPrimeiro || this.settings.getPerfil() == null) {
            this.certificados.remove(0);
        }

    }

    /**
     * Has two outcomes. If the CRLs cover the chain but OCSP data is present and the issuer flag
     * is unset, with no certificate skipped, only an info message is added. If the CRLs do not
     * cover the chain, the flag is set and a profile exists, the status becomes INVALIDO. Every
     * other case adds nothing.
     */
    private void checkOcsp(boolean crlOk) {
        if (crlOk && !this.certificadoEmissorEncontrado && this.possuiOcsp && !this.ignorarPrimeiro) {
            if (this.status instanceof StatusAssinaturaAbstract) {
                this.addMessage("info.assinatura.atributo.obrigatorio.invalido.ocsp", null);
            } else {
                this.addMessage("info.carimbo.atributo.obrigatorio.invalido.ocsp", null);
            }
        } else if (!crlOk && this.certificadoEmissorEncontrado && this.settings.getPerfil() != null) {
            if (this.status instanceof StatusAssinaturaAbstract) {
                this.addMessage("erro.assinatura.atributo.obrigatorio.invalido.ocsp", StatusVerificacaoEnum.INVALIDO);
            } else {
                this.addMessage("erro.carimbo.atributo.obrigatorio.invalido.ocsp", StatusVerificacaoEnum.INVALIDO);
            }
        }

    }

    /**
     * Resolves each reference by object number against the cache that loadData filled. Entries
     * that were never parsed are dropped. The returned list is new, so matchLcrs can remove from
     * it.
     */
    private List<X509LCR> lcrsFromArray(COSArray array) {
        List<X509LCR> listLcrs = new ArrayList<>();

        for(int i = 0; i < array.size(); ++i) {
            COSObject reference = (COSObject)array.get(i);
            if (this.cache.containsKey(reference.getObjectNumber())) {
                listLcrs.add((X509LCR)this.cache.get(reference.getObjectNumber()));
            }
        }

        return listLcrs;
    }
}
