package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.ReferenciaCertificado;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.AncoraConfiavel;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.RequisitoRevogacaoCertificado;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Implementa {@link PoliticaAssinatura} para parsear uma política de assinatura CAdES (ASN1).
 */
public final class PoliticaAssinaturaCadesParser
        extends PoliticaAssinatura {

	/**
	 * Construtor.
	 * 
	 * @param bytesPolitica
	 *            Representação ASN1 da política
	 * @throws ExcecaoPoliticaAssinatura
	 *             Caso haja impossibilidade de instanciar o objeto de acordo com
	 *             as regras definidas por esta classe de política, uma exceção é
	 *             lançada
	 */
	public PoliticaAssinaturaCadesParser(final byte[] bytesPolitica)
	        throws ExcecaoPoliticaAssinatura {
		// The parse step below decodes the field this.bytesPolitica, not its parameter, so that
		// field must already hold these bytes when parse runs.
		super(bytesPolitica);
	}

	@Override
	protected final void parse(final byte[] bytesPolitica)
	        throws ExcecaoPoliticaAssinatura {

		padrao = Padrao.CADES;
		try {

			// The top-level object must be a sequence. Anything else fails the cast, and the
			// catch at the end reports it as an ExcecaoPoliticaAssinatura.
			final ASN1Sequence sequenciaOriginal =
			        (ASN1Sequence) ASN1Primitive.fromByteArray(this.bytesPolitica);

			final SignerInfoBlock blocoAssinatura;
			final ASN1Sequence sequenciaObjeto = sequenciaOriginal;

			if ((Object) sequenciaObjeto instanceof SignerInfoBlock) {
				blocoAssinatura = (SignerInfoBlock) (Object) sequenciaObjeto;
			} else {
				/*
				 * Encapsula a sequência em um SignerInfoBlock
				 */
				if (sequenciaObjeto instanceof ASN1Sequence) {
					// Every DERSequence is an ASN1Sequence, so the decoded sequence is wrapped
					// here.
					blocoAssinatura = new SignerInfoBlock(
							sequenciaObjeto);
				} else {
					throw new IllegalArgumentException(
							MensagensCms.getCmsMessages().getString(
									"excecao.signer.cades.instaciaObjeto.desconhecido",
									sequenciaObjeto.getClass().toString()));
				}
			}

			/*
			 * Algoritmo de hash e hash da política de assinatura
			 */
			algoritmoHashPolitica = AlgoritmoHash.getAlgoritmo(blocoAssinatura.digestAlgorithm.getAlgorithm().getId());
			hashPoltica = blocoAssinatura.signature.getOctets();

            /*
             * Identificação da política de assinatura
             */
            final SignerIdentity signerIdentity = blocoAssinatura.signerIdentity;

			emissorPolitica = signerIdentity.distinguishedName;
			oid = signerIdentity.oid.getId();
			// The profile set here decides which optional attributes the switch at the end adds.
			perfil = IdentificadorPolitica.getIdentificador(oid).getPerfil();
			versao = this.decodificarVersao();

            /*
             * Datas de emissão e período de validade
             */

			dataEmissao = signerIdentity.timestamp.getDate();

			final SignerPeriodPair details = signerIdentity.details;

			final TimeRange timeRange = details.period;
			dataInicioValidade = timeRange.startTime.getDate();
			final DERGeneralizedTime fimValidade;
			// The end time is optional. When it is absent, dataFimValidade keeps whatever value it
			// already had.
			if ((fimValidade = timeRange.endTime) != null) {
				dataFimValidade = fimValidade.getDate();
			}

			/*
			 * Carrega os campos opcionais da política
			 */
			final SignedDataHeader signedDataHeader = details.signature;
            
            final CertificateRefPair certificateRefPair = signedDataHeader.algorithmHeader;
            final EssCertIdentifier essCertIdentifier = certificateRefPair.certificateId; 
            
            /**
             * Carrega os atributos assinados e não assinados
             */
			if (essCertIdentifier.critical != null) {
				assinaturaAttached = (essCertIdentifier.critical).isTrue();
			}

			// Signed and unsigned mandatory OIDs are stored in their own fields. Both are also
			// appended, signed first, to atributosObrigatorios.
			final List<String> atributosAssinadosObrigatorios = converterOids(
					essCertIdentifier.certHash.oids);
			this.atributosAssinadosObrigatorios = atributosAssinadosObrigatorios;
			atributosObrigatorios.addAll(atributosAssinadosObrigatorios);

			final List<String> atributosNaoAssinadosObrigatorios = converterOids(
					essCertIdentifier.issuerName.oids);
			this.atributosNaoAssinadosObrigatorios = atributosNaoAssinadosObrigatorios;
			atributosObrigatorios.addAll(atributosNaoAssinadosObrigatorios);

			// The encoded integer is used as an ordinal of the enum. A value outside its range
			// throws and the whole parse fails. Reordering the enum constants changes what
			// existing policies mean.
			referenciaCertificado = ReferenciaCertificado
			        .values()[essCertIdentifier.reason.getValue().intValue()];

			informacaoCertificado = InformacaoCertificado
			        .values()[essCertIdentifier.flag.getValue().intValue()];
            
            //Carregando atributos não-assinados obrigatórios para o verificador
            OidListHolder oidList;
            
            // This list is optional. Without it, the verifier-specific field is not assigned.
            if ((oidList = certificateRefPair.policyId.digest) != null) {
                atributosNaoAssinadosObrigatoriosVerificador = converterOids(oidList.oids);
            }

            //Carregando os certificados das âncoras de confiança
            final List<AncoraConfiavel> ancoras =
                    this.lerAncorasConfiaveis(signedDataHeader.dataInfo.signerInfo);

            this.raizesConfiaveis = ancoras;

            //Carregando a configuração de revogação

            requisitoRevogacaoCertificado =
                    criarRequisitoRevogacao(signedDataHeader.dataInfo.contentInfo);

			// Trust anchors and revocation rules for timestamps are optional. Each is only
			// assigned when its part is present.
			final OptionalAttributesHolder optionalInfo = signedDataHeader.optionalInfo;
			if (optionalInfo != null) {
				final List<AncoraConfiavel> ancorasConfiaveisCarimbo;
				final CertificateListHolder signedAttrs = optionalInfo.signedAttrs;
				if (signedAttrs != null) {
					ancorasConfiaveisCarimbo = lerAncorasConfiaveis(signedAttrs);
					this.raizesConfiaveisCarimbo = ancorasConfiaveisCarimbo;
				}
				StatusPairHolder unsignedAttrs;
				if ((unsignedAttrs = optionalInfo.unsignedAttrs) != null) {
					requisitoRevocacaoCertificadoCarimbo = criarRequisitoRevogacao(unsignedAttrs);
				}
			}

            //Carregando os algoritmos aceitos
            final AttributeSetHolder metadataInfo = signedDataHeader.attributes;
            final EntryListHolder entryList;

            // This must run before calcularHashesPolitica, which iterates algoritmosRestritos.
            // When the list is absent, hashes are computed for whatever suites the field already
            // held.
            if ((entryList = metadataInfo.attributeList) != null) {
                lerAlgoritmosRestritos(metadataInfo);
            }

            //Calculando os hashes da política de assinatura nos algoritmos aceitos
            this.calcularHashesPolitica(sequenciaOriginal);

            //Adicionando os atributos opcionais de acordo com o padrão e perfil
            atributosOpcionais.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
            // OIDs are interned here and in converterOids, so equal OIDs share one String
            // instance.
            atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
            atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
            atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern());

            // A null profile makes the switch throw, which surfaces as ExcecaoPoliticaAssinatura.
            // Profiles not listed keep only the four common optional attributes above.
            switch (perfil) {

                case ADRT:
                    adicionarAtributosValidacao();
                    //Carimbo de tempo não assinado
                    atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
                    atributosOpcionais.add(SignatureOids.archiveTimestampV2.getId().intern());
                    break;

                case ADRC:
                    atributosOpcionais.add(SignatureOids.archiveTimestampV2.getId().intern());
                    break;

                case ADRV:
                    atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
                    atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
                    atributosOpcionais.add(SignatureOids.archiveTimestampV2.getId().intern());

                    break;

                case ADRB:
                    adicionarAtributosValidacao();
                    atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
                    atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
                    atributosOpcionais.add(SignatureOids.archiveTimestampV2.getId().intern());
                    break;

                case ADRA:

                    atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
                    atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
                    break;

                default:
                    break;
            }
		} catch (final Exception e) {
			// Every failure becomes this exception, including runtime ones such as bad casts,
			// missing mandatory fields and out-of-range ordinals. Fields assigned before the
			// failure stay set.
			throw new ExcecaoPoliticaAssinatura(
			        "excecao.signer.cades.estrutura.politica", e);
		}
	}

    /**
     * Calcula os hashes da política armazenada, para uso posterior em operações de
     * validação.
     *
     * @param sequenciaOriginal Sequência que contém os identificadores da política
     */
    private void calcularHashesPolitica(final ASN1Sequence sequenciaOriginal) {
        // Any failure is rethrown unchecked, so parse reports it as ExcecaoPoliticaAssinatura.
        try {
            /*
             * Concatena a codificação DER dos dois primeiros elementos da sequência
             */
            final byte OIDPolitica[] =
                    sequenciaOriginal.getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);

            final byte hashPolitica[] =
                    sequenciaOriginal.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER);

            final byte DERPolitica[] =
                    new byte[OIDPolitica.length + hashPolitica.length];

            System.arraycopy(OIDPolitica, 0, DERPolitica, 0, OIDPolitica.length);
            System.arraycopy(hashPolitica, 0, DERPolitica, OIDPolitica.length,
                    hashPolitica.length);

            /* Para cada algoritmo suportado */
            for (final SuiteAssinatura algoritmos : algoritmosRestritos) {
                final AlgoritmoHash hash;
                final AlgoritmoAssinatura algoritmoAssinatura;

                algoritmoAssinatura = algoritmos.getAlgoritmoAssinatura();
                hash = algoritmoAssinatura.getAlgoritmoHash();

                // The map is keyed by hash algorithm. Suites sharing a hash, for example the same
                // algorithm at 2048 and 4096 bits, end up as a single entry.
                hashesCalculados.put(hash, X509Util.calcularHash(hash, DERPolitica));
            }
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adiciona os atributos de validação
     *
     */
    private void adicionarAtributosValidacao() {
        // Atributos não assinados de validação
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
    }

    /**
     * Define os algoritmos e tamanhos de chave aceitos na verificação
     *
     */
    private void lerAlgoritmosRestritos(final AttributeSetHolder metadataInfo) {

        /* Carregando algoritmos aceitos */
        EntryListHolder algoritmosAceitos;
        if ((algoritmosAceitos = metadataInfo.attributeList) != null) {
            final List<AlgoritmoRestritoItem> listaItens = algoritmosAceitos.items;
            // A new list replaces the field instead of appending to it. An empty item list
            // therefore leaves no accepted algorithms.
            final List<SuiteAssinatura> algoritmosRestritos = new ArrayList<>();

            for (final AlgoritmoRestritoItem algoritmoRestrito : listaItens) {
                final SuiteAssinatura suite = new SuiteAssinatura();
                final DERObjectIdentifier oid = algoritmoRestrito.oid;

                suite.setAlgoritmoAssinatura(AlgoritmoAssinatura.getAlgoritmo(oid.getId()));

                final ASN1Integer tamanhoChave =
                        algoritmoRestrito.tamanhoChave;

                // The key size is optional. When it is absent, the suite's key size is not set.
                if (tamanhoChave != null) {
                    suite.setTamanhoChave(tamanhoChave.getValue());
                }
                algoritmosRestritos.add(suite);
            }
            this.algoritmosRestritos = algoritmosRestritos;
        }
    }

    /**
     * Cria um novo requisito de revogação a partir das configurações lidas da
     * política.
     *
     * @param unsignedAttrs Atributo contendo as configurações do requisito de revogação
     *
     * @return O requisito de revogação criado
     */
    private static RequisitoRevogacaoCertificado criarRequisitoRevogacao(final StatusPairHolder unsignedAttrs) {

        final RequisitoRevogacaoCertificado requisitoRevogacaoCertificado =
                new RequisitoRevogacaoCertificado();

        // The encoded enumerated value is used as an ordinal of VerificacaoEstadoRevogacao and
        // must lie within its range.
        requisitoRevogacaoCertificado.setRequisitoRevogacaoEntidadeFinal(VerificacaoEstadoRevogacao
                .values()[unsignedAttrs.primaryStatus.value.getValue()
                .intValue()]);

        EnumeratedHolder secondaryStatus;
        // The secondary status is optional. When it is absent, the certification-authority
        // requirement is not set.
        if ((secondaryStatus = unsignedAttrs.secondaryStatus) != null) {
            requisitoRevogacaoCertificado
                    .setRequisitoRevogacaoAutoridadeCertificado(VerificacaoEstadoRevogacao
                            .values()[secondaryStatus.value.getValue()
                            .intValue()]);
        }
        return requisitoRevogacaoCertificado;
    }

    /**
     * Carrega uma lista contendo as âncoras confiáveis definidas na política de assinatura
     * 
     * @param listaCertificados lista de certificados a analisar
     * @return uma lista contendo as âncoras confiáveis
     */
    private static List<AncoraConfiavel> lerAncorasConfiaveis(
            final CertificateListHolder listaCertificados) {

        final List<CertificateEntry> listaEntrada = listaCertificados.certificates;
        final List<AncoraConfiavel> ancoras = new ArrayList<>();

        // An entry whose certificate throws ExcecaoCertificado is skipped silently, so the result
        // may be shorter than the input or empty. Other exceptions propagate to the caller.
        for (final CertificateEntry entrada : listaEntrada) {
            try {
                final AncoraConfiavel ancora = new AncoraConfiavel();

                ancora.setCertificadoRaiz(new X509Certificado(entrada.certificate));

                final ListaIdentificadores politicaCertificado;

                // Accepted certificate policies are optional per anchor.
                if ((politicaCertificado = entrada.extraInfo) != null) {
                    ancora.setPoliticasCertificadoAceitas(converterOids(politicaCertificado.oids));
                }
                ancoras.add(ancora);
            } catch (final ExcecaoCertificado e) {
            }
        }
        return ancoras;
    }

	/**
	 * Converte uma lista de {@link DERObjectIdentifier} em uma lista de Strings,
	 * extraindo seu identificador. Se originalmente a sequência for nula ou vazia, uma
	 * lista vazia é retornada.
	 * 
	 * @param oids
	 *            Sequência de oid original
	 * @return Lista vazia ou uma lista com os dados preenchidos dos oids
	 */
	private static List<String> converterOids(
	        final List<DERObjectIdentifier> oids) {

		// A new mutable list is returned every time and never null, so callers may add to it.
		if (oids == null || oids.isEmpty()) {
			return new ArrayList<>();
		}

		final List<String> refs = new ArrayList<>();
		for (final DERObjectIdentifier oid : oids) {
			refs.add(oid.getId().intern());
		}

		return refs;
	}
}
