package br.com.seldetra.signer.base.BRySignerBase;

import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoCertValues;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoCertificateRefs;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoRevocationRefs;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoRevocationValues;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 *
 * Classe que gerencia a montagem de atributos para um carimbo
 *
 */
public final class GeradorCarimboCMS {

    private static final String PREFIXO_CARIMBO = "bry-carimbo-";

    /**
     * This field is public and mutable. carimbar reads it on every call, so replacing it between
     * calls changes which authorities are tried.
     */
    public Set<Carimbador> carimbadoras;

    private final GerenciadorDeCadeiaELCR gerenciadorCadeia;

    private ContextoAssinaturaAbstract contexto;

    // Marcas de estado.
    private boolean cadeiaCertificadosRequerido;
    private boolean dadosRevogacaoRequerido;
    private boolean certificateRefsRequerido;
    private boolean revocationRefsRequerido;
    private boolean certValuesRequerido;
    private boolean revocationValuesRequerido;

    /**
     * Construtor da classe GeradorCarimboCMS
     *
     * @param gerenciadorCadeia Gerenciador de cadeia
     */
    public GeradorCarimboCMS(GerenciadorDeCadeiaELCR gerenciadorCadeia) {
        this.gerenciadorCadeia = gerenciadorCadeia;
    }

    /**
     * Define as carimbadoras
     * @param carimbadoras Carimbadoras
     */
    public final void setCarimbadoras(Set<Carimbador> carimbadoras) {
        // Null drops the reference to the set currently held, leaving the object an earlier caller
        // passed in untouched.
        if (carimbadoras != null) {
            this.carimbadoras = carimbadoras;
        } else {
            this.carimbadoras = null;
        }
    }

    /**
     * Cria um carimbo
     * @param contexto Contexto de assinatura
     * @param hashAssinatura Hash da assinatura
     * @throws ExcecaoSigner Excecao de assinatura
     * @return Assinatura do carimbo
     */
    public final CMSSignedData carimbar(ContextoAssinaturaAbstract contexto, byte[] hashAssinatura) throws ExcecaoSigner {
        // The request context is kept in a field, along with the flags below, so an instance
        // serves one carimbar call at a time.
        this.contexto = contexto;

        final Set<Carimbador> carimbadoras = this.carimbadoras;
        // Failing here on null or empty also means the loop runs at least once, so excecao is set
        // if the end is reached.
        if (carimbadoras == null || carimbadoras.isEmpty()) {
            throw new ExcecaoSigner("excecao.signer.carimbadoras.ausentes");
        }

        ExcecaoSigner excecao = null;

        // One hash request is built once and sent unchanged to every authority tried.
        final ContextoRequisicao requisicao = new ContextoRequisicao(FormatoDados.HASH);
        requisicao.setAlgoritmoHash(contexto.getAlgoritmoHash());
        requisicao.addHash(hashAssinatura);

        // Authorities are tried in the set's iteration order. The first success returns, and any
        // failure moves on to the next one.
        for (Iterator<Carimbador> it = carimbadoras.iterator(); it.hasNext();) {
            Carimbador carimbadora = it.next();

            try {
                final List<Carimbo> carimbos = carimbadora.carimbar(requisicao);
                // Only the first stamp returned is used. An empty list throws here, which is
                // caught below as a failure of this authority.
                final Carimbo carimbo = carimbos.get(0);

                // Se assinatura completa, verifica os atributos de carimbo necessários
                // e retorna o carimbo montado ou apenas o carimbo, conforme o caso.
                if (contexto.isGerarAssinaturaCompleta()) {
                    PoliticaAssinatura politica = this.contexto.getPoliticaAssinatura();
                    // Attributes 52 and 53 are matched only by OID in the mandatory unsigned list.
                    // The four ETS attributes (2.21 to 2.24) match by OID or by name.
                    if (politica.getAtributosNaoAssinadosObrigatorios().contains("1.3.6.1.4.1.14975.1.52".intern())) {
                        this.cadeiaCertificadosRequerido = true;
                    }
                    if (politica.getAtributosNaoAssinadosObrigatorios().contains("1.3.6.1.4.1.14975.1.53".intern())) {
                        this.dadosRevogacaoRequerido = true;
                    }
                    if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.21".intern())
                            || politica.isAtributoObrigatorio("CompleteCertificateRefs".intern())) {
                        this.certificateRefsRequerido = true;
                    }
                    if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.22".intern())
                            || politica.isAtributoObrigatorio("CompleteRevocationRefs".intern())) {
                        this.revocationRefsRequerido = true;
                    }
                    if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.23".intern())
                            || politica.isAtributoObrigatorio("CertificateValues".intern())) {
                        this.certValuesRequerido = true;
                    }
                    if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.24".intern())
                            || politica.isAtributoObrigatorio("RevocationValues".intern())) {
                        this.revocationValuesRequerido = true;
                    }

                    // When no attribute is required, this falls through and returns the token as
                    // the authority produced it.
                    if (cadeiaCertificadosRequerido || dadosRevogacaoRequerido || certificateRefsRequerido || certValuesRequerido ||
                            revocationRefsRequerido || revocationValuesRequerido) {
                        // montarAssinatura clears the flags itself once the attributes are built.
                        return montarAssinatura(carimbo);

                    }
                }

                // The flags are cleared before returning so the next call starts with none set.
                resetFlags();

                // Retorna a assinatura criada.
                return carimbo.getCMSSignedData();
            } catch (ExcecaoSigner anterior) {
                // Only the most recent failure is kept, and earlier ones are discarded.
                excecao = anterior;
                continue;
            } catch (Exception anterior) {
                excecao = new ExcecaoSigner("excecao.signer.estrutura.geracao.TimeStampResp", anterior);
                continue;
            }
        }
        // Every authority failed. excecao is non-null because the set was non-empty and each
        // iteration either returned or assigned it.
        resetFlags();

        // Lança exceção da última carimbadora invocada que teve falha.
        throw excecao;
    }

    /**
     * Limpa os flags de atributos requeridos
     */
    private void resetFlags() {
        this.certificateRefsRequerido = false;
        this.certValuesRequerido = false;
        this.cadeiaCertificadosRequerido = false;
        this.dadosRevogacaoRequerido = false;
        this.revocationRefsRequerido = false;
        this.revocationValuesRequerido = false;
    }

    /**
     * Verifica se é necessário colocar atributos na assinatura
     */
    private boolean requerAtributos() {
        // Same checks as in carimbar. It only ever sets flags and never clears them.
        PoliticaAssinatura politica = this.contexto.getPoliticaAssinatura();
        if (politica.getAtributosNaoAssinadosObrigatorios().contains("1.3.6.1.4.1.14975.1.52".intern())) {
            this.cadeiaCertificadosRequerido = true;
        }
        if (politica.getAtributosNaoAssinadosObrigatorios().contains("1.3.6.1.4.1.14975.1.53".intern())) {
            this.dadosRevogacaoRequerido = true;
        }
        if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.21".intern())
                || politica.isAtributoObrigatorio("CompleteCertificateRefs".intern())) {
            this.certificateRefsRequerido = true;
        }
        if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.22".intern())
                || politica.isAtributoObrigatorio("CompleteRevocationRefs".intern())) {
            this.revocationRefsRequerido = true;
        }
        if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.23".intern())
                || politica.isAtributoObrigatorio("CertificateValues".intern())) {
            this.certValuesRequerido = true;
        }
        if (politica.isAtributoObrigatorio("1.2.840.113549.1.9.16.2.24".intern())
                || politica.isAtributoObrigatorio("RevocationValues".intern())) {
            this.revocationValuesRequerido = true;
        }

        return (this.cadeiaCertificadosRequerido || this.dadosRevogacaoRequerido || this.certificateRefsRequerido || this.certValuesRequerido
                || this.revocationRefsRequerido || this.revocationValuesRequerido);
    }

    /**
     * Monta a assinatura de authority timestamp com os atributos não assinados.
     *
     * @param carimbo Objeto carimbo
     */
    private CMSSignedData montarAssinatura(Carimbo carimbo) throws ExcecaoSigner{

        try {

            // Recupera dados do carimbo.
            final CMSSignedData cmsSignedData = carimbo.getCMSSignedData();
            // A timestamp token carries a single SignerInfo, so the first signer is the only one.
            final SignerInformation infoAssinante = (SignerInformation) cmsSignedData.getSignerInfos().getSigners().iterator().next();
            // The stamp certificate is the one matching the signer's identifier (the token may also carry its chain).
            final X509CertificateHolder certificateHolder = (X509CertificateHolder) cmsSignedData.getCertificates()
                    .getMatches(infoAssinante.getSID()).iterator().next();
            final X509Certificado certificado = new X509Certificado(new ByteArrayInputStream(certificateHolder.getEncoded()));

            // The new context copies revocation type, policy, hash algorithm and the completeness
            // flag, so the stamp's attributes follow the same policy as the request.
            final ContextoAssinaturaAbstract contextoCarimbo = new ContextoAssinaturaCarimbo(certificado,
                    this.contexto.getPerfilPolitica());
            contextoCarimbo.setTipoDadosRevogacao(this.contexto.getTipoDadosRevogacao());
            contextoCarimbo.setPoliticaAssinatura(this.contexto.getPoliticaAssinatura());
            contextoCarimbo.setAlgoritmoHash(this.contexto.getAlgoritmoHash());
            contextoCarimbo.setGerarAssinaturaCompleta(this.contexto.isGerarAssinaturaCompleta());

            final ASN1EncodableVector atributosNaoAssinados = gerarAtributos(contextoCarimbo);

            // The flags are cleared before either return path, once the attributes exist.
            this.resetFlags();
            // With no attributes, the token is returned untouched rather than given an empty
            // unsigned attribute table.
            if (atributosNaoAssinados.size() == 0) {
                return cmsSignedData;

            } else {

                // This replaces the whole unsigned attribute table of the signer; any attributes
                // it already had are not merged in.
                SignerInformation novaInfoAssinante = SignerInformation
                        .replaceUnsignedAttributes(infoAssinante, new AttributeTable(atributosNaoAssinados));
                final Collection<SignerInformation> infoAssinantes = Collections.singleton(novaInfoAssinante);
                // Unsigned attributes are not covered by the signature, so swapping the signer
                // keeps the token's signature valid.
                return CMSSignedData.replaceSigners(cmsSignedData, new SignerInformationStore(infoAssinantes));

            }

        } catch (Exception e) {
            throw new ExcecaoSigner("excecao.signer.estrutura.geracao.TimeStampResp", e);

        }
    }


    /**
     * Gera os atributos não assinados para o carimbo.
     *
     * @param contextoCarimbo Contexto de assinatura
     */
    private ASN1EncodableVector gerarAtributos(ContextoAssinaturaAbstract contextoCarimbo) throws ExcecaoSigner {

        // Se não for para gerar uma assinatura completa, retorna vector vazio.
        final ASN1EncodableVector attrVector = new ASN1EncodableVector();
        // This is checked again because contextoCarimbo carries its own copy of the flag.
        if (!contextoCarimbo.isGerarAssinaturaCompleta()) {
            return attrVector;
        }

        // Monta a cadeia de certificados até a raiz.
        final List<X509Certificado> cadeia = this.gerenciadorCadeia.getCadeia(contextoCarimbo.getCertificado());

        // Constroi os ELCRs apenas se requerido algum dos atributos que dependem desses dados.
        if (this.dadosRevogacaoRequerido || this.revocationRefsRequerido || this.revocationValuesRequerido) {

            RespostaOCSP ocsp = null;
            // Type LCR skips OCSP entirely. Type OCSP requires a response, and any other type
            // tries OCSP and falls back to CRLs.
            if (contextoCarimbo.getTipoDadosRevogacao() != TipoDadosRevogacao.LCR) {
                try {

                    // Tenta obter a resposta OCSP para validar o certificado do carimbo.
                    ocsp = this.gerenciadorCadeia.getRespostaOCSP(contextoCarimbo.getCertificado(), cadeia.get(0));

                } catch (final ExcecaoSigner e) {

                    // Relança a exceção da tentativa de obter resposta OCSP se o tipo de dados de revogação for
                    // apenas resposta OCSP, pois não é possível montar a assinatura sem a resposta.
                    if (contextoCarimbo.getTipoDadosRevogacao() == TipoDadosRevogacao.OCSP) {
                        throw e;
                    } else {
                        // Without a response, the stamp certificate's own CRL is loaded instead,
                        // through the insertion below.
                        ocsp = null;
                    }
                }
            }

            // Insere o certificado assinante temporariamente na cadeia de certificados.
            // Isto é necessário porque o código de obtenção dos ELCRs espera receber a cadeia de certificados
            // ordenada da base para a raíz, incluindo o certificado assinante.
            // Esta inserção não chegará a ser gravada.
            if (ocsp == null && contextoCarimbo.getTipoDadosRevogacao() != TipoDadosRevogacao.OCSP) {
                // For example, a chain of [issuer, root] becomes [stamp, issuer, root] for the CRL
                // lookup only.
                cadeia.add(0, contextoCarimbo.getCertificado());
            }

            // Chama o carregamento dos LCRs aqui porque é necessario para os atributos 53 e 24.
            this.gerenciadorCadeia.getLCR(cadeia);

            // Seguindo a regra descrita acima, remove o carimbo da cadeia, invertendo
            // o insert(0,...) acima
            if (ocsp == null && contextoCarimbo.getTipoDadosRevogacao() != TipoDadosRevogacao.OCSP) {
                // This uses the same condition as the insertion, so the list returns to the chain
                // as it was returned.
                cadeia.remove(0);
            }
        }

        // Gera os atributos.
        // Se certificateRefsRequerido for true necessita de ASN1EncodableVector para colocar as referências.
        if (this.certificateRefsRequerido) {
            final GeracaoCertificateRefs certificateRefs = new GeracaoCertificateRefs(this.gerenciadorCadeia, contextoCarimbo);
            attrVector.add(certificateRefs.gerarAtributo());
        }

        // Se revocationRefsRequerido for true necessita de ASN1EncodableVector para colocar as referências.
        if (this.revocationRefsRequerido) {
            final GeracaoRevocationRefs revocationRefs = new GeracaoRevocationRefs(this.gerenciadorCadeia, contextoCarimbo);
            attrVector.add(revocationRefs.gerarAtributo());
        }

        // Se certValuesRequerido for true necessita de ASN1EncodableVector para colocar os certificados.
        if (this.certValuesRequerido) {
            // This class and GeracaoRevocationValues receive only the chain manager, so they work
            // from the data it holds after getCadeia and getLCR.
            final GeracaoCertValues certValues = new GeracaoCertValues(this.gerenciadorCadeia);
            attrVector.add(certValues.gerarAtributo());
        }

        // Se revocationValuesRequerido for true necessário ASN1EncodableVector para colocar os certificados.
        if (this.revocationValuesRequerido) {
            final GeracaoRevocationValues revocationValues = new GeracaoRevocationValues(this.gerenciadorCadeia);
            attrVector.add(revocationValues.gerarAtributo());
        }

        // Retorna a lista de atributos
        return attrVector;
    }
}
