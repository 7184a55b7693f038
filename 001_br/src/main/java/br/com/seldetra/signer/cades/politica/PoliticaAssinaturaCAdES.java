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
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.BryOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CadesSignerInfoRefs;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CertificateEntry;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CertificateSet;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsMessages;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.DigestInfoStructure;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.EnumeratedValue;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.OidIntegerPair;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.OidList;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.OidSequence;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.OptionalEnumPair;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.PolicyPair;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.RevocationOptions;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.SignerDataStructure;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.SignerStructure;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.TaggedOidBlock;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.TaggedPolicyPair;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.TimePeriod;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.TimestampInfo;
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
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Objeto que lê uma Política de Assinatura no padrão CAdES.
 *
 */
public class PoliticaAssinaturaCAdES extends PoliticaAssinatura {

	/**
	 * Construtor padrão 
	 * @throws ExcecaoPoliticaAssinatura 
	 */
	public PoliticaAssinaturaCAdES(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {

		super(bytesPolitica);
	}

	@Override
	protected void parse(byte[] politicaAssinatura) throws ExcecaoPoliticaAssinatura {

		this.padrao = Padrao.CADES;

		try {

			DERSequence sequenciaASN1A = (DERSequence) ASN1Object.fromByteArray(bytesPolitica);
			DERSequence sequenciaASN1 = sequenciaASN1A;
			DERSequence sequenciaAsn1 = sequenciaASN1;

			DigestInfoStructure dis;

			if ((Object) sequenciaAsn1 instanceof DigestInfoStructure) {

				dis = (DigestInfoStructure) (Object) sequenciaAsn1;
			}
			else {

				if (sequenciaAsn1 instanceof ASN1Sequence) {

					dis = new DigestInfoStructure((ASN1Sequence) sequenciaAsn1);
				}
				else {

					throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString(
							"excecao.signer.cades.instaciaObjeto.desconhecido", sequenciaAsn1.getClass().toString()));
				}
			}

			//Lendo o algoritmo de hash da política
			algoritmoHashPolitica = AlgoritmoHash.getAlgoritmo(dis.algorithm.getAlgorithm().getId());

			//Lendo o hash da política
			hashPoltica = dis.optionalDigest.getOctets();

			//Lendo TimeStampInfo da política
			TimestampInfo tsi = dis.timestampInfo;

			//Lendo o emissor da política
			emissorPolitica = tsi.distinguishedName;

			//Lendo o OID identificador da política
			oid = tsi.identifier.getId();
			perfil = IdentificadorPolitica.getIdentificador(oid).getPerfil();
			versao = decodificarVersao();

			//Lendo a data de emissão da política
			dataEmissao = tsi.time.getDate();

			//Lendo o período de validade da política
			SignerStructure ss = tsi.details;
			TimePeriod ds = ss.signerType;
			dataInicioValidade = ds.notBefore.getDate();

			//Lendo data fim da validade
			DERGeneralizedTime dgt = ds.notAfter;

			if (dgt != null) {

				dataFimValidade = dgt.getDate();
			}
			//Lendo o SignerDataStructure
			SignerDataStructure sds = ss.details;

			//Lendo as opções de revogação e se assinatura é do tipo attahced.
			CadesSignerInfoRefs cssi = sds.firstPart;
			RevocationOptions ro = cssi.options;

			if (ro.flag != null) {

				assinaturaAttached = ro.flag.isTrue();
			}
			//Lendo os atributos assinados obrigatórios.
			atributosAssinadosObrigatorios = converterOidsParaStrings(ro.certificateId.oids);
			atributosObrigatorios.addAll(atributosAssinadosObrigatorios);

			//Lendo os atributos não assinados obrigatórios.
			atributosNaoAssinadosObrigatorios = converterOidsParaStrings(ro.responderId.oids);
			atributosObrigatorios.addAll(atributosNaoAssinadosObrigatorios);

			//Lendo o status do certificado.
			DEREnumerated de = ro.status;
			referenciaCertificado = ReferenciaCertificado.values()[de.getValue().intValue()];

			//Lendo os dados do certificado.
			de = ro.mode;
			informacaoCertificado = InformacaoCertificado.values()[de.getValue().intValue()];

			//Lendo a lista de atributos não assinados obrigatórios para o verificador.
			OidList ol = cssi.signingReference.verificador;

			if (ol != null) {

				atributosNaoAssinadosObrigatoriosVerificador = converterOidsParaStrings(ol.oids);
			}
			//Lendo as informações sobre as particularidades referentes a política propriamente dita.
			PolicyPair pp = sds.secondPart;

			//Lendo a lista de ancoras confiados de assinatura.
			raizesConfiaveis = lerAncorasConfiaveis(pp.identifier);

			//Lendo as informações sobre o requisito de revogação para a assinatura.
			requisitoRevogacaoCertificado = lerRequisitoRevogacao(pp.details);

			//Lendo as informações particulareas sobre a política referente ao carimbo de tempo.
			TaggedPolicyPair tgpp = sds.optionalPart;

			if (tgpp != null) {

				//Lendo a lista de ancoras confiadas para o carimbo de tempo.
				CertificateSet cl = tgpp.primary;

				if (cl != null) {

					raizesConfiaveisCarimbo = lerAncorasConfiaveis(cl);
				}
				//Lendo as informações sobre o requisito de revogação para o carimbo de tempo.
				OptionalEnumPair oep = tgpp.secondary;

				if (oep != null) {

					requisitoRevocacaoCertificadoCarimbo = lerRequisitoRevogacao(oep);
				}
			}
			//Lendo a suítes de algoritmos restritos para a política.
			TaggedOidBlock block = sds.lastPart;

			if (block.block != null) {

				lerAlgoritmosRestritos(block);
			}
			//Calculando o HashsCalculados para o identificador da politica
			calcularHashesPolitica(sequenciaASN1);

			//populando a lista de atributos opcionais
			atributosOpcionais.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
			atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
			atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
			atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_signerAttr.getId().intern());

			switch (perfil) {
				case ADRA:
					atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
					atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
					break;
				case ADRV:
					atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
					atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
					//segue para ADRC
				case ADRC:
					atributosOpcionais.add(BryOids.aaAttribute48.getId().intern());
					break;
				case ADRT:

					adicionarAtributosValidacao();
					atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
					atributosOpcionais.add(BryOids.aaAttribute48.getId().intern());
					break;
				case ADRB:

					adicionarAtributosValidacao();
					atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
					atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId().intern());
					atributosOpcionais.add(BryOids.aaAttribute48.getId().intern());
					break;
			}
		}
		catch (Exception e) {

			throw new ExcecaoPoliticaAssinatura("excecao.signer.cades.estrutura.politica", e);
		}
	}

	//Calculando o HashsCalculados para o identificador da politica
	private void calcularHashesPolitica(DERSequence sequenciaASN1) {

		if (algoritmosRestritos == null) {

			return;
		}
		try {

			byte[] hashIntrinsecoPolitica = sequenciaASN1.getObjectAt(0).getDERObject().getDEREncoded();
			byte[] emissorEValidadePolitica = sequenciaASN1.getObjectAt(1).getDERObject().getDEREncoded();

			byte[] reencoded = new byte[hashIntrinsecoPolitica.length + emissorEValidadePolitica.length];
			System.arraycopy(hashIntrinsecoPolitica, 0, reencoded, 0, hashIntrinsecoPolitica.length);
			System.arraycopy(emissorEValidadePolitica, 0, reencoded, hashIntrinsecoPolitica.length,
					emissorEValidadePolitica.length);

			for (SuiteAssinatura as : algoritmosRestritos) {

				AlgoritmoHash algoritmoHash = as.getAlgoritmoAssinatura().getAlgoritmoHash();
				byte[] hashPolitica = X509Util.calcularHash(algoritmoHash, reencoded);
				hashesCalculados.put(algoritmoHash, hashPolitica);
			}
		}
		catch (Exception e) {

			throw new IllegalStateException(e);
		}
	}

	//Adicionando lista global de atributos opcionais para os perfis que demandam um carimbo de tempo
	private void adicionarAtributosValidacao() {

		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId().intern());
		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId().intern());
		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_certValues.getId().intern());
		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId().intern());
	}

	//Método que lê a suíte de algoritmos permitidas para a política de assinatura
	private void lerAlgoritmosRestritos(TaggedOidBlock block) {

		if (block.block != null) {

			List<OidIntegerPair> oips = block.block.pairs;
			List<SuiteAssinatura> sas = new ArrayList<SuiteAssinatura>();

			for (OidIntegerPair oip : oips) {

				DERObjectIdentifier oid = oip.oid;
				SuiteAssinatura sa = new SuiteAssinatura();
				AlgoritmoAssinatura aa = AlgoritmoAssinatura.getAlgoritmo(oid.getId());
				sa.setAlgoritmoAssinatura(aa);

				DERInteger di = oip.intValue;

				if (di != null) {

					sa.setTamanhoChave(di.getValue());
				}
				sas.add(sa);
			}
			algoritmosRestritos = sas;
		}
	}

	//Requisitos para a validação da cadeia de certificados da assinatura
	private static RequisitoRevogacaoCertificado lerRequisitoRevogacao(OptionalEnumPair oep) {

		DEREnumerated de = oep.primary.value;
		RequisitoRevogacaoCertificado rrc = new RequisitoRevogacaoCertificado();
		rrc.setRequisitoRevogacaoEntidadeFinal(VerificacaoEstadoRevogacao.values()[de.getValue().intValue()]);

		EnumeratedValue ev = oep.secondary;

		if (ev != null) {

			de = ev.value;
			rrc.setRequisitoRevogacaoAutoridadeCertificado(VerificacaoEstadoRevogacao.values()[de.getValue().intValue()]);
		}
		return rrc;
	}

	//Método que lê as ancoras de confiança para um determinado método de assinatura.
	private static List<AncoraConfiavel> lerAncorasConfiaveis(CertificateSet list) {

		List<CertificateEntry> entradas = list.certificates;
		List<AncoraConfiavel> ancorasConfiaveis = new ArrayList<AncoraConfiavel>();

		for (CertificateEntry certificateEntry : entradas) {

			try {

				AncoraConfiavel ac = new AncoraConfiavel();
				ac.setCertificadoRaiz(new X509Certificado(certificateEntry.certificate));
				OidSequence oids = certificateEntry.extras;

				if (oids != null) {

					ac.setPoliticasCertificadoAceitas(converterOidsParaStrings(oids.oids));
				}
				ancorasConfiaveis.add(ac);
			}
			catch (ExcecaoCertificado e) {
			}
		}
		return ancorasConfiaveis;
	}

	//Método que converte uma lista de OIDS para uma lista de Stings, este método faz a operação
	//intern() em cada uma das strings de retorno.
	private static List<String> converterOidsParaStrings(List<DERObjectIdentifier> l) {

		if (l == null || l.isEmpty()) {

			return new ArrayList<String>();
		}
		List<String> s = new ArrayList<String>();

		for (DERObjectIdentifier oid : l) {

			s.add(oid.getId().intern());
		}
		return s;
	}
}
