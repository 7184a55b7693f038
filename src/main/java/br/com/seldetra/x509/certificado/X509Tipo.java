/*
 * Maps a certificate policy OID to a type: an OID containing 2.16.76.1.1 is AC, one containing
 * 2.16.76.1.2 is classified by its second-to-last arc, and anything else, including null or
 * unparsable input, is TIPO_DESCONHECIDO.
 */
package br.com.seldetra.x509.certificado;

import java.io.Serializable;

import org.bouncycastle.asn1.DERObjectIdentifier;

public enum X509Tipo implements Serializable
{
	A1, A2, A3, A4, S1, S2, S3, S4, T3, T4, AC, A_CF_E_SAT, TIPO_DESCONHECIDO;

	private static final long serialVersionUID = 2760830734122616199L;

	public static X509Tipo getTipoCertificado(String oid)
	{
		if (oid != null)
		{
			try
			{
				// validates the OID syntax; throws on an invalid value
				DERObjectIdentifier policyDerObjectIdentifier = new DERObjectIdentifier(oid);

				// Substring searches, so the prefix may appear anywhere in the OID; the AC check
				// is tried first.
				int posAc = oid.indexOf("2.16.76.1.1");
				int posCertType = oid.indexOf("2.16.76.1.2");

				if (posAc != -1)
				{
					return AC;
				} else if (posCertType != -1)
				{
					// Takes the text between the last two dots: for 2.16.76.1.2.3.1 that is "3",
					// giving A3. A non-numeric arc throws and is caught as TIPO_DESCONHECIDO.
					int posUltimoPonto = oid.lastIndexOf('.', oid.length());
					int posUltimoPonto2 = oid.lastIndexOf('.',
							(posUltimoPonto - 1));
					int tipoCertOid = Integer.parseInt(oid.substring(
							posUltimoPonto2 + 1, posUltimoPonto));
					switch (tipoCertOid)
					{
						case 1:
							return X509Tipo.A1;
						case 2:
							return X509Tipo.A2;
						case 3:
							return X509Tipo.A3;
						case 4:
							return X509Tipo.A4;
						case 101:
							return X509Tipo.S1;
						case 102:
							return X509Tipo.S2;
						case 103:
							return X509Tipo.S3;
						case 104:
							return X509Tipo.S4;
						case 303:
							return X509Tipo.T3;
						case 304:
							return X509Tipo.T4;
						case 500:
							return X509Tipo.A_CF_E_SAT;
						// Unlisted numbers fall through to TIPO_DESCONHECIDO below.
						default:
							break;
					}
				}
			} catch (Exception e)
			{
				return X509Tipo.TIPO_DESCONHECIDO;
			}
		}
		return X509Tipo.TIPO_DESCONHECIDO;
	}
	
}
