/*
 * Builds a fixed CAdES ADR-B verification policy in code instead of from policy bytes, with four
 * mandatory attributes, a very wide validity window and four RSA suites. The superclass receives
 * no bytes, and parse ignores its parameter.
 */
package br.com.seldetra.signer.cades.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.Calendar;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Política CAdES para verificação pelo padão PBAD.
 *
 */
public final class PoliticaAssinaturaCAdESVerificacaoPBAD extends PoliticaAssinatura{

    /**
     * Cria uma nova política
     *
     * @throws ExcecaoPoliticaAssinatura - erros na criação da política.
     */
    public PoliticaAssinaturaCAdESVerificacaoPBAD() throws ExcecaoPoliticaAssinatura{
        super(null);
    }

    /**
     * Faz o parse da política em CAdES.
     *
     * @param bytesPolitica - Bytes da política.
     *
     * @throws ExcecaoPoliticaAssinatura - erros na criação da política.
     */
    @Override
    protected final void parse(final byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura{
        padrao = Padrao.CADES;
        perfil = Perfil.ADRB;
        versao = 0.0f;
        atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
        atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());

        // Calendar.set with year, month and day changes only the date fields, so the time of day
        // comes from the current clock; the same instance is reused for the end date after the
        // start values are read.
        final Calendar calendar = Calendar.getInstance();

        calendar.set(1900, Calendar.JANUARY, 1);
        dataEmissao = calendar.getTime();
        dataInicioValidade = calendar.getTime();

        calendar.set(2900, Calendar.JANUARY, 1);
        dataFimValidade = calendar.getTime();

        // Two digests, SHA-256 and SHA-512, are each paired with RSA keys of 2048 and 4096 bits,
        // and these four suites are appended to whatever algoritmosRestritos already holds.
        algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048)));
        algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096)));
        algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048)));
        algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096)));
    }
}
