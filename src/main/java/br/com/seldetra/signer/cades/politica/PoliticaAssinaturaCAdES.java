/*
 * Turns the DER bytes of a CAdES signature policy into the fields of the base policy class. It
 * fills in dates, identifiers, mandatory and optional attribute OIDs, trust anchors, revocation
 * requirements and permitted algorithm suites. parse walks the decoded structure from the top down
 * and hands sub-structures to static helpers that build anchor lists, revocation requirements and
 * OID string lists. The restricted algorithm list must be loaded before the policy hashes are
 * computed, because the hash step iterates over that list. Any exception raised inside the parsing
 * body surfaces as an ExcecaoPoliticaAssinatura.
 */
package br.com.seldetra.signer.cades.politica;

import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.ReferenciaCertificado;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.AncoraConfiavel;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.RequisitoRevogacaoCertificado;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.AtributosPolitica;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.AttributeOidList;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CertificateInfo;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CertificateSet;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsMessages;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.DadosPolitica;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.EstruturaPolitica;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.OidWithNumber;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.OidWithNumberList;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.OptionalOidList;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.RegrasAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.RegrasValidacao;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.RequisitoRevogacao;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.RestricoesAlgoritmos;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SecaoPolitica;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.Status;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.TimePeriod;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.ValidacaoCarimbo;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.ValidacaoCertificados;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * CAdESPolítica em padrão CAdES.
 *
 */
public class PoliticaAssinaturaCAdES extends PoliticaAssinatura{

    /**
     * Cria uma nova política.
     *
     * @param bytesPolitica - Bytes da política em CAdES.
     *
     * @throws ExcecaoPoliticaAssinatura - erros na criação da política.
     */
    public PoliticaAssinaturaCAdES(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura{
        super(bytesPolitica);
    }

    /**
     * Faz o parse da política em CAdES.
     *
     * @param bytesPolitica - Bytes da política.
     *
     * @throws ExcecaoPoliticaAssinatura - erros na criação da política.
     */
    @Override
    protected void parse(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura{
        // Set before the try, so the standard is recorded even when decoding later fails.
        padrao = Padrao.CADES;

        try{
            final ASN1Primitive objetoPrincipal;
            // Decodes the bytesPolitica field rather than the method parameter; a malformed
            // encoding throws here and is wrapped by the catch at the end.
            objetoPrincipal = ASN1Primitive.fromByteArray(this.bytesPolitica);
            // The top-level sequence is kept whole so its first two elements can be re-encoded
            // when the policy hashes are computed at the end of parsing.
            ASN1Sequence hashes = (ASN1Sequence) objetoPrincipal;
            ASN1Primitive objetoSequencia = objetoPrincipal;

            if(objetoSequencia instanceof ASN1Sequence){
                final EstruturaPolitica estruturaPolitica;
                final DadosPolitica dadosPolitica;
                estruturaPolitica = new EstruturaPolitica((ASN1Sequence) objetoSequencia);

                // The policy's own hash algorithm is looked up by its OID string, and the digest
                // the policy declares for itself is stored beside it, separate from the digests
                // that calcularHashesPolitica computes.
                algoritmoHashPolitica = AlgoritmoHash.getAlgoritmo(estruturaPolitica.algoritmo.getAlgorithm().getId());
                this.hashPoltica = estruturaPolitica.hash.getOctets();

                dadosPolitica = estruturaPolitica.dadosPolitica;

                emissorPolitica = dadosPolitica.emissor;
                // The OID string selects the policy identifier whose profile drives the
                // optional-attribute switch at the end of parsing.
                oid = dadosPolitica.oid.getId();
                perfil = IdentificadorPolitica.getIdentificador(oid).getPerfil();
                versao = decodificarVersao();
                dataEmissao = dadosPolitica.data.getDate();

                final SecaoPolitica secaoPolitica;
                final TimePeriod timePeriod;

                secaoPolitica = dadosPolitica.secao;
                timePeriod = secaoPolitica.validade;
                // The validity start is required, but an end time is optional; without one,
                // dataFimValidade keeps whatever value it already had.
                dataInicioValidade = timePeriod.start.getDate();

                final ASN1GeneralizedTime dataFimValiade;
                dataFimValiade = timePeriod.end;
                if(dataFimValiade != null){
                    this.dataFimValidade = dataFimValiade.getDate();
                }

                final RegrasValidacao regrasValidacao;
                final RegrasAssinatura regrasAssinatura;
                final AtributosPolitica atributosPolitica;

                regrasValidacao = secaoPolitica.regras;
                regrasAssinatura = regrasValidacao.regrasAssinatura;
                atributosPolitica = regrasAssinatura.atributos;

                final ASN1Boolean flagAssinaturaAttached;
                flagAssinaturaAttached = atributosPolitica.assinaturaAttached;
                // The attached flag is optional; when it is absent, assinaturaAttached is left
                // unchanged.
                if(flagAssinaturaAttached != null){
                    this.assinaturaAttached = flagAssinaturaAttached.isTrue();
                }

                final OptionalOidList attributeOidListAssinados;
                attributeOidListAssinados = atributosPolitica.atributosAssinados;
                // Mandatory signed attribute OIDs are kept in their own list and also merged into
                // atributosObrigatorios, so that list ends up holding the signed and unsigned
                // mandatory OIDs together; an absent OID list gives an empty list, never null.
                atributosAssinadosObrigatorios = converterOidsParaStrings(attributeOidListAssinados.oids);
                atributosObrigatorios.addAll(atributosAssinadosObrigatorios);

                final OptionalOidList attributeOidListNaoAssinados;
                attributeOidListNaoAssinados = atributosPolitica.atributosNaoAssinados;
                atributosNaoAssinadosObrigatorios = converterOidsParaStrings(attributeOidListNaoAssinados.oids);
                atributosObrigatorios.addAll(atributosNaoAssinadosObrigatorios);

                final ASN1Enumerated level;
                level = atributosPolitica.referenciaEnum;
                // The enumerated value is used as an index into the enum's declared constants, so
                // the constant order must match the ASN.1 numbering: 0 picks the first constant, 1
                // the second, and a value past the last constant throws
                // ArrayIndexOutOfBoundsException, which the catch wraps.
                referenciaCertificado = ReferenciaCertificado.values()[level.getValue().intValue()];

                final ASN1Enumerated mode;
                mode = atributosPolitica.informacaoEnum;
                // Same ordinal mapping as above, applied to InformacaoCertificado.
                informacaoCertificado = InformacaoCertificado.values()[mode.getValue().intValue()];

                final OptionalOidList atributosVerificadorOpcionais;
                atributosVerificadorOpcionais = regrasAssinatura.verificador.atributosNaoAssinados;

                // The verifier section's unsigned attributes are optional; without them,
                // atributosNaoAssinadosObrigatoriosVerificador is left unchanged.
                if(atributosVerificadorOpcionais != null){
                    atributosNaoAssinadosObrigatoriosVerificador = converterOidsParaStrings(atributosVerificadorOpcionais.oids);
                }

                final ValidacaoCertificados validacaoCertificados;
                final CertificateSet certificateSet;

                validacaoCertificados = regrasValidacao.validacaoCertificados;
                certificateSet = validacaoCertificados.ancoras;
                // Signer trust anchors and the signer revocation requirement are read
                // unconditionally, whereas the timestamp section below may be absent in whole or
                // in part, and each missing piece leaves its field unchanged.
                raizesConfiaveis = criarAncorasConfiaveis(certificateSet);
                requisitoRevogacaoCertificado = criarRequisitoRevogacao(validacaoCertificados.requisito);

                final ValidacaoCarimbo validacaoCarimbo;
                validacaoCarimbo = regrasValidacao.validacaoCarimbo;
                if(validacaoCarimbo != null){
                    CertificateSet setCertificados;

                    setCertificados = validacaoCarimbo.ancoras;
                    if(setCertificados != null){
                        raizesConfiaveisCarimbo = criarAncorasConfiaveis(setCertificados);
                    }

                    final RequisitoRevogacao requisitoCarimbo;

                    requisitoCarimbo = validacaoCarimbo.requisito;
                    if(requisitoCarimbo != null){
                        requisitoRevocacaoCertificadoCarimbo = criarRequisitoRevogacao(requisitoCarimbo);
                    }
                }

                final RestricoesAlgoritmos restricoesAlgoritmos;

                restricoesAlgoritmos = regrasValidacao.restricoes;
                // Algorithm restrictions are loaded only when a list is present, and this must
                // happen before calcularHashesPolitica, which hashes with each restricted suite's
                // algorithm.
                if(restricoesAlgoritmos.lista != null){
                    carregarAlgoritmosRestritos(restricoesAlgoritmos);
                }
                // Runs after the restricted suites are known; if no suites are present, no digest
                // is produced.
                calcularHashesPolitica(hashes);

                // Pode ter pois define atributos que por padrão seriam opcionais
                atributosOpcionais.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
                atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
                atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
                atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern());

                // Profile-specific optional attributes are added after the common four; ADRB and
                // ADRT also take the four validation-data attributes, and a profile not listed
                // adds nothing more. A null perfil makes the switch throw NullPointerException,
                // which the catch wraps.
                switch (perfil) {
                    case ADRA:
                        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
                        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
                        break;
                    case ADRB:
                        adicionarAtributosValidacao();

                        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
                        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
                        atributosOpcionais.add(CadesOids.archiveTimeStampV2Oid.getId().intern());
                        break;
                    case ADRC:
                        atributosOpcionais.add(CadesOids.archiveTimeStampV2Oid.getId().intern());
                        break;
                    case ADRT:
                        adicionarAtributosValidacao();

                        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
                        atributosOpcionais.add(CadesOids.archiveTimeStampV2Oid.getId().intern());
                        break;
                    case ADRV:
                        // ADRV accepts certificate and revocation values, but not the references
                        // that ADRB and ADRT accept through adicionarAtributosValidacao.
                        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
                        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
                        atributosOpcionais.add(CadesOids.archiveTimeStampV2Oid.getId().intern());
                        break;
                }
            } else {
                // Tratando caso a estrutura lida não seja a esperada.
                throw new IllegalArgumentException(CmsMessages.createMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", objetoPrincipal.getClass().toString()));
            }
        } catch (Exception erro){
            // Every exception from the body, including class-cast, null-pointer and index errors
            // from the ordinal lookups, is printed to standard error and rethrown as
            // ExcecaoPoliticaAssinatura with a fixed message key.
            erro.printStackTrace();
            throw new ExcecaoPoliticaAssinatura("excecao.signer.cades.estrutura.politica", erro, new Object[0]);
        }
    }

    /**
     * Calcula o hash do conteúdo obtido na política de assinatura.
     *
     * @param sequenciaHashes - Sequência ASN.1 da política.
     */
    private void calcularHashesPolitica(ASN1Sequence sequenciaHashes){
        try {
            final byte[] inicial;
            final byte[] fim;
            final byte[] valor;

            // Only the DER encodings of the first two elements are hashed, concatenated in order,
            // and any later element is excluded; if element 0 encodes to 15 bytes and element 1 to
            // 1000, valor is 1015 bytes, with element 1 starting at offset 15.
            inicial = sequenciaHashes.getObjectAt(0).toASN1Primitive().getEncoded("DER");
            fim = sequenciaHashes.getObjectAt(1).toASN1Primitive().getEncoded("DER");
            valor = new byte[inicial.length + fim.length];
            System.arraycopy(inicial, 0, valor, 0, inicial.length);
            System.arraycopy(fim, 0, valor, inicial.length, fim.length);

            // One digest is computed per restricted suite and stored under that suite's hash
            // algorithm, so suites sharing an algorithm, such as two key sizes with the same
            // digest, write the same entry again with identical bytes.
            for (SuiteAssinatura suiteAssinatura : algoritmosRestritos) {
                final AlgoritmoHash algoritmoHash = suiteAssinatura.getAlgoritmoAssinatura().getAlgoritmoHash();
                final byte[] hashCalculado;

                hashCalculado = X509Util.calcularHash(algoritmoHash, valor);
                hashesCalculados.put(algoritmoHash, hashCalculado);
            }
        } catch (Exception e){
            // Failures are rethrown unchecked, and parse's catch then converts them into
            // ExcecaoPoliticaAssinatura.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adiciona atributos de validação para ADR-B e ADR-T.
     */
    private void adicionarAtributosValidacao() {

        // These four OIDs join the common optional attributes that parse adds before its profile
        // switch.
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
    }

    /**
     * Carrega os algoritmos restritos.
     *
     * @param restricoesAlgoritmos -  Restrições de algoritmos da política.
     */
    private void carregarAlgoritmosRestritos(RestricoesAlgoritmos restricoesAlgoritmos){
        final OidWithNumberList oidWithNumberList;
        oidWithNumberList = restricoesAlgoritmos.lista;

        if (oidWithNumberList != null) {
            final List<OidWithNumber> entidades;
            List<SuiteAssinatura> suiteAssinaturasAlgoritmosRestritos;

            entidades = oidWithNumberList.items;
            // A new list is built and assigned at the end, replacing algoritmosRestritos rather
            // than adding to it, so an empty item list leaves no restricted suites.
            suiteAssinaturasAlgoritmosRestritos = new ArrayList<SuiteAssinatura>();

            for (OidWithNumber oidWithNumber : entidades) {
                final ASN1ObjectIdentifier identificador;

                identificador = oidWithNumber.oid;
                final SuiteAssinatura suiteAssinatura = new SuiteAssinatura();
                // Each OID becomes a signature algorithm; the key size is set only when the entry
                // carries a number, otherwise the suite keeps its default.
                suiteAssinatura.setAlgoritmoAssinatura(AlgoritmoAssinatura.getAlgoritmo(identificador.getId()));

                final ASN1Integer number;
                number = oidWithNumber.number;
                if (number != null) {
                    suiteAssinatura.setTamanhoChave(number.getValue());
                }
                suiteAssinaturasAlgoritmosRestritos.add(suiteAssinatura);
            }
            this.algoritmosRestritos = suiteAssinaturasAlgoritmosRestritos;
        }
    }

    /**
     * Cria um requisito de revogação.
     *
     * @param requisitoRevogacao - Requisito de revogação da política.
     * @return - Retorna o requisito de revogação.
     */
    private static RequisitoRevogacaoCertificado criarRequisitoRevogacao(RequisitoRevogacao requisitoRevogacao){
        final RequisitoRevogacaoCertificado requisitoRevogacaoCertificado;
        requisitoRevogacaoCertificado = new RequisitoRevogacaoCertificado();

        ASN1Enumerated requisitoRevogacaoEnum;

        final Status statusEntidadeFinal;
        final Status statusAutoridadeCertificadora;

        // The end-entity status is required and read unconditionally, while the authority status
        // is optional and its setter is skipped when it is absent.
        statusEntidadeFinal = requisitoRevogacao.entidadeFinal;
        requisitoRevogacaoEnum = statusEntidadeFinal.status;

        final VerificacaoEstadoRevogacao verificacaoEstadoRevogacaoEntidadeFinal;
        // Ordinal lookup: enumerated value n selects the n-th declared VerificacaoEstadoRevogacao
        // constant counting from 0, so the enum order must follow the ASN.1 numbering.
        verificacaoEstadoRevogacaoEntidadeFinal = VerificacaoEstadoRevogacao.values()[requisitoRevogacaoEnum.getValue().intValue()];
        requisitoRevogacaoCertificado.setRequisitoRevogacaoEntidadeFinal(verificacaoEstadoRevogacaoEntidadeFinal);

        statusAutoridadeCertificadora = requisitoRevogacao.autoridade;
        if(statusAutoridadeCertificadora != null){
            requisitoRevogacaoEnum = statusAutoridadeCertificadora.status;

            final VerificacaoEstadoRevogacao verificacaoEstadoRevogacaoAutoridadeCertificadora;
            verificacaoEstadoRevogacaoAutoridadeCertificadora = VerificacaoEstadoRevogacao.values()[requisitoRevogacaoEnum.getValue().intValue()];
            requisitoRevogacaoCertificado.setRequisitoRevogacaoAutoridadeCertificado(verificacaoEstadoRevogacaoAutoridadeCertificadora);
        }
        return requisitoRevogacaoCertificado;
    }

    /**
     * Cria âncoras confiáveis para a política.
     *
     * @param certificateSet - Set de certificados.
     * @return - Retorna a lista de âncoras confiáveis.
     */
    private static List<AncoraConfiavel> criarAncorasConfiaveis(CertificateSet certificateSet){
        final List<CertificateInfo> entidades;
        final List<AncoraConfiavel> ancorasConfiaveis;

        entidades = certificateSet.items;
        ancorasConfiaveis = new ArrayList<>();

        // Anchors keep the order of the input set; a certificate whose X509Certificado
        // construction throws ExcecaoCertificado is skipped without notice, so the result can be
        // shorter than the set.
        for(CertificateInfo certificateInfo : entidades){
            try {
                final AncoraConfiavel ancoraConfiavel;
                final AttributeOidList attributeOidList;

                ancoraConfiavel = new AncoraConfiavel();

                ancoraConfiavel.setCertificadoRaiz(new X509Certificado(certificateInfo.certificate));
                attributeOidList = certificateInfo.acceptablePolicySet;

                // Acceptable certificate policies are optional, and no setter call is made when
                // they are absent.
                if(attributeOidList != null){
                    ancoraConfiavel.setPoliticasCertificadoAceitas(converterOidsParaStrings(attributeOidList.oids));
                }

                ancorasConfiaveis.add(ancoraConfiavel);
            } catch (ExcecaoCertificado excecaoCertificado){
            }
        }
        return ancorasConfiaveis;
    }

    /**
     * Converte uma lista de objetos para sua representação em string.
     *
     * @param listaOids - Lista de ASN1ObjectIdentifier de oids.
     * @return - lista de strings representando os oids.
     */
    private static List<String> converterOidsParaStrings(List<ASN1ObjectIdentifier> listaOids) {
        // Returns a fresh empty list for null or empty input, so callers never get null; otherwise
        // each OID becomes its dotted string in input order, interned so equal OIDs share one
        // String instance.
        if (listaOids != null && !listaOids.isEmpty()) {
            final List<String> strings;
            strings = new ArrayList<>();
            for (ASN1ObjectIdentifier oid : listaOids) {
                strings.add(oid.getId().intern());
            }
            return strings;
        }
        return new ArrayList<>();
    }
}
