package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.cms.Attribute;

/**
 * Gera o atributo signingCertificate (SHA-1) ou signingCertificateV2 conforme o algoritmo de hash
 *
 *
 */
public class GeracaoSigningCertificateETSI extends GeracaoAtributo {

	/**
	 * Private constructor. It needs only the context, which decides between v1 and v2.
	 */
	public GeracaoSigningCertificateETSI(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		   /* 	SigningCertificate ::=  SEQUENCE {
		   		certs              SEQUENCE OF ESSCertID, policies         SEQUENCE OF PolicyInformation OPTIONAL
		   	}
		   	ESSCertIDv2 ::=  SEQUENCE {
		         hashAlgorithm           AlgorithmIdentifier DEFAULT {algorithm id-sha256},
		         certHash                Hash,
		         issuerSerial            IssuerSerial OPTIONAL
		      }

		      Hash ::= OCTET STRING -- SHA2 hash of entire certificate

		      IssuerSerial ::= SEQUENCE {issuer                 GeneralNames, serialNumber           CertificateSerialNumber
		   	}
		   	RFC 5035 Item 2.7.2 ESS Signing Certificate V2 Attribute
		   */
		if (contextoCMS.getAlgoritmoHash() == AlgoritmoHash.SHA1) {
			// Only SHA-1 selects v1, because ESSCertID holds a SHA-1 hash with no algorithm field.
			// Every other algorithm goes to v2, which declares its algorithm.
			return new GeracaoSigningCertificate(contextoCMS, contextoAssinador, estrutura, assinatura, posicao).gerarAtributo();
		} else {
			return new GeracaoSigningCertificateV2(contextoCMS, contextoAssinador, estrutura, assinatura, posicao).gerarAtributo();
		}
	}

}
