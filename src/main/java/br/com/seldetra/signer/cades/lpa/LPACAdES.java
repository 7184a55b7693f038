/*
 * Reads a CAdES signature policy list from its ASN.1 bytes and checks the list's own detached
 * signature. parse decodes the top-level sequence and records the next update time. It then makes
 * sure a policy downloader exists and turns each listed policy into an InformacoesPolitica added
 * to the base list. verificarIntegridade verifies the signature over the list bytes once, then
 * keeps the result in the shared status and verificado fields for later calls.
 */
package br.com.seldetra.signer.cades.lpa;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.InformacoesPolitica;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.BaixadorDePA;
import br.com.seldetra.signer.base.politica.cache.CachePAEmArquivo;
import br.com.seldetra.signer.base.politica.cache.CachePAEmMemoria;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsMessages;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.EstruturaLPA;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.PoliticaLPA;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.TimePeriod;
import br.com.seldetra.signer.cms.verificacao.framework.VerificadorFramework;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;

/**
 * CAdES Lista de Política de Assinatura
 */
public class LPACAdES extends LPA {
    /**
     * Carrega informações sobre a Lista de Política de Assinatura.
     *
     * @param bytesArquivo - arquivo da Lista de Política de Assinatura a ser utilizado.
     * @throws ExcecaoLPA - lançada quando ocorre algum problema na execução.
     */
    public LPACAdES(byte[] bytesArquivo) throws ExcecaoLPA {
        // The raw list bytes are handed to the base class unchanged.
        super(bytesArquivo);
    }

    /**
     * Realiza o parse do documento ASN.1
     * @throws ExcecaoLPA - lançada quando ocorre algum problema na execução.
     */
    protected void parse() throws ExcecaoLPA {
        padrao = Padrao.CADES;
        try {
            ASN1Primitive objetoPrincipal;

            // A decoding failure here, or the unknown-type exception thrown below, is caught at
            // the end and rethrown as ExcecaoLPA under one message key.
            objetoPrincipal = ASN1Primitive.fromByteArray(bytesLPA);
            if (objetoPrincipal instanceof ASN1Sequence) {
                final EstruturaLPA estruturaLPA;

                estruturaLPA = new EstruturaLPA((ASN1Sequence) objetoPrincipal);
                // The next update time is the list's dataAtualizacao value.
                proximaAtualizacao = estruturaLPA.dataAtualizacao.getDate();

                // An existing downloader is reused. Only when none is set is one created, first
                // with a file cache for the CAdES standard, falling back to an in-memory cache if
                // building the file cache throws.
                if (baixadorDePA == null){
                    try {
                        baixadorDePA = new BaixadorDePA(new CachePAEmArquivo(padrao));
                    } catch (Exception e){
                        baixadorDePA = new BaixadorDePA(new CachePAEmMemoria());
                    }
                }

                // Policies are converted only after the downloader is in place.
                carregarInformacoesPoliticas(estruturaLPA.entries);
            } else {
                // A top-level element that is not a SEQUENCE is rejected, and the message names
                // its actual class.
                throw new IllegalArgumentException(CmsMessages.createMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", objetoPrincipal.getClass().toString()));
            }
        } catch (Exception e) {
            throw new ExcecaoLPA("excecao.signer.lpa.cades.estrutura", e);
        }
    }

    private void carregarInformacoesPoliticas(List<PoliticaLPA> politicas) {
        // Each entry is converted and added on its own. An entry whose conversion or addition
        // throws is left out and the loop goes on, so one bad entry does not stop the rest from
        // loading.
        for(PoliticaLPA politica : politicas){
            try {
                final InformacoesPolitica infoPoltica;

                infoPoltica = criarInformacaoPolitica(politica);
                addInformacaoPolitica(infoPoltica);
            } catch (Exception e){

            }
        }
    }

    /**
     * Método para gerar uma informação sobre uma Política de Assinatura.
     *
     * @param politica    - politica do Cms da Lista de Política de Assinatura.
     * @throws ParseException
     * @throws ExcecaoPoliticaAssinatura
     * @throws MalformedURLException
     */
    private static InformacoesPolitica criarInformacaoPolitica(PoliticaLPA politica) throws ParseException, ExcecaoPoliticaAssinatura, MalformedURLException {
        final InformacoesPolitica infoPolitica;

        infoPolitica = new InformacoesPolitica();
        final TimePeriod periodo;

        // The validity start is required. A null period or start throws here, and
        // carregarInformacoesPoliticas then drops the entry.
        periodo = politica.validade;
        infoPolitica.setInicioValidade(periodo.start.getDate());

        final ASN1GeneralizedTime endPeriodo;
        endPeriodo = periodo.end;
        // End of validity, revocation date, publication URL and policy hash are optional, and each
        // setter runs only when its field is present.
        if (endPeriodo != null) {
            infoPolitica.setFimValidade(endPeriodo.getDate());
        }

        final Time dataRevogacao;
        dataRevogacao = politica.dataRevogacao;
        if (dataRevogacao != null) {
            infoPolitica.setDataRevogacao(dataRevogacao.getDate());
        }

        infoPolitica.setOidPolitica(politica.policyOid.getId());
        final DERIA5String policyUri;
        policyUri = politica.policyUri;
        if (policyUri != null) {
            infoPolitica.setUrlPublicacaoPolitica(policyUri.getString());
        }

        final OtherHashAlgAndValue hashAlgAndValue;
        hashAlgAndValue = politica.hashAlgAndValue;
        if (hashAlgAndValue != null) {
            // The hash algorithm is looked up by the dotted OID string, and the raw hash octets
            // are stored beside it.
            infoPolitica.setAlgoritmoHashArquivoPolitica(AlgoritmoHash.getAlgoritmo(hashAlgAndValue.getHashAlgorithm().getAlgorithm().getId()));
            infoPolitica.setHashArquivoPolitica(hashAlgAndValue.getHashValue().getOctets());
        }

        return infoPolitica;
    }

    @Override
    public StatusAssinaturaAbstract verificarIntegridade(byte[] assinatura) {
        // Verification runs only while verificado is false; otherwise the stored status is
        // returned as is.
        if (!verificado) {
            final VerificadorFramework verificador;
            final FileHandlerOutputStream fhLpa;
            final FileHandlerOutputStream fhAssinatura;
            verificador = new VerificadorFramework();
            // Only the signature itself is checked, because certificate chain and revocation
            // checking are turned off.
            verificador.setVerificarCadeia(false);
            verificador.setVerificarRevogacao(false);
            try {
                fhLpa = UteisIO.getFileHandlerOutputStream(getBytesLPA());
                fhAssinatura = UteisIO.getFileHandlerOutputStream(assinatura);

                // The flag is set after the streams are opened but before verifying. A failure in
                // the verification itself is therefore not retried and its INVALIDO status is
                // kept, while a failure opening the streams leaves the flag false, so a later call
                // tries again.
                verificado = true;
                // The list bytes serve as the detached content of the given signature.
                final StatusVerificacao statusVerificacao = verificador.verificarAssinaturaDetached(fhAssinatura, fhLpa);
                // Only the first signer's status is kept, and when no signatures are found the
                // status is null.
                status = !statusVerificacao.getStatusAssinaturas().isEmpty() ? statusVerificacao.getStatusAssinaturas().get(0) : null;
            } catch (Exception e) {
                // Any failure gives an INVALIDO status carrying an alert that the list could not
                // be obtained.
                status = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
                status.getListaErros().add(new ChaveDescricao("alerta.assinatura.lpa.obter", "Não foi possível obter a LPA.", new Object[0]));
            }
        }
        return status;
    }
}
