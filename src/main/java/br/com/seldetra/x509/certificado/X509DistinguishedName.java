/*
 * Parses an X.509 distinguished name, given as text or as encoded bytes, into CN, O, an OU list,
 * L, ST, C and email fields. Each constructor passes the text to parseDn; the byte constructor
 * first builds an X500Principal and parses its RFC 2253 name. Formatted CN, joined OUs, normalized
 * DN and the X500Principal are computed lazily on first request and cached behind a done flag, so
 * setter calls after that request are not reflected. Equality and hashing go through the
 * X500Principal, while compararCampoACampo compares the parsed fields.
 */
package br.com.seldetra.x509.certificado;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.util.encoders.Hex;

public class X509DistinguishedName implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null for the byte constructor, so toString, isDNLegado and computeX500Principal see no
	 * text in that case.
	 */
	private String rawDn;

	private String cn;
	private String organization;
	private final List<String> ous = new ArrayList<String>();
	private String locality;
	private String state;
	private String country;
	private String email;

	/**
	 * Each cached value is paired with a done flag, and the flag marks it computed, so a null
	 * result is also cached.
	 */
	private String cnFormatado;
	private boolean cnFormatadoDone = false;

	private String ouFormatado;
	private boolean ouFormatadoDone = false;

	private String dnNormalizado;
	private boolean dnNormalizadoDone = false;

	private X500Principal x500Principal;
	private boolean x500PrincipalDone = false;

	/**
	 * computeDnNormalizado uses this only when email is null.
	 */
	private String emailFromOid;
	
	private byte[] encoded;


	public X509DistinguishedName(String dn)
	{
		this.rawDn = dn;
		if (dn != null)
		{
			parseDn(dn);
			// Builds the principal eagerly, so a text that X500Principal rejects fails here with
			// an exception.
			x500Principal = toX500Principal();
		}
	}
	
	public X509DistinguishedName(byte[] bytesDN)
	{
		this.encoded = bytesDN;
		// The flag is set first so that toX500Principal keeps this principal built from the bytes
		// instead of deriving one from rawDn, which is null here.
		x500PrincipalDone = true;
		x500Principal = new X500Principal(bytesDN);
		parseDn(x500Principal.getName());
	}
	
	public X509DistinguishedName(String dn, boolean skipX500Principal)
	{
		this.rawDn = dn;
		if (dn != null)
		{
			parseDn(dn);
			// When skipped, the principal is built lazily on the first toX500Principal, equals or
			// hashCode call.
			if (!skipX500Principal)
				x500Principal = toX500Principal();
		}
	}


	public byte[] getEncoded()
	{
		return encoded;
	}

	public String getCNFormatado()
	{
		if (!cnFormatadoDone)
		{
			cnFormatadoDone = true;
			computeCnFormatado();
		}
		return cnFormatado;
	}

	public String getCN()
	{
		return cn;
	}

	public void setCN(String cn)
	{
		this.cn = cn;
	}

	public String getO()
	{
		return organization;
	}

	public void setO(String organization)
	{
		this.organization = organization;
	}

	public int getQuantidadeOU()
	{
		return ous.size();
	}

	public String getOU(int index)
	{
		if ((index > -1) && (index < ous.size()))
		{
			return ous.get(index);
		}
		return null;
	}

	/** Returns a copy of the OU list. */
	public List<String> getOU()
	{
		return new ArrayList<String>(ous);
	}

	public String getOUFormatado()
	{
		if (!this.ouFormatadoDone)
		{
			this.ouFormatadoDone = true;
			computeOuFormatado();
		}
		return ouFormatado;
	}

	public String getL()
	{
		return locality;
	}

	public void setL(String locality)
	{
		this.locality = locality;
	}

	public String getST()
	{
		return state;
	}

	public void setST(String state)
	{
		this.state = state;
	}


	public String getC()
	{
		return country;
	}

	public void setC(String country)
	{
		this.country = country;
	}

	public String getE()
	{
		return email;
	}

	public void setE(String email)
	{
		this.email = email;
	}

	public String getDNNormalizado()
	{
		if (!this.dnNormalizadoDone)
		{
			this.dnNormalizadoDone = true;
			computeDnNormalizado();
		}
		return dnNormalizado;
	}

	public X500Principal toX500Principal()
	{
		if (!this.x500PrincipalDone)
		{
			this.x500PrincipalDone = true;
			computeX500Principal();
		}
		return x500Principal;
	}

	public String toString()
	{
		return this.rawDn;
	}

	public boolean equals(Object obj)
	{
		if ((obj == null) || (!(obj instanceof X509DistinguishedName)))
		{
			return false;
		} else
		{
			X509DistinguishedName mine = (X509DistinguishedName) obj;
			X500Principal own = this.toX500Principal();
			// Two instances whose principals are both null, for example both built from a null
			// text, compare equal.
			return (own == null) ? (mine.toX500Principal() == null) : own.equals(mine.toX500Principal());
		}
	}

	public int hashCode()
	{
		X500Principal own = toX500Principal();
		return (own == null) ? 0 : own.hashCode();
	}

	
	/**
	 * Fields use null-safe equality; OUs are compared as sets in both directions, so [A, B, A]
	 * matches [B, A]. The argument must not be null.
	 */
	public boolean compararCampoACampo(X509DistinguishedName distinguishedName)
	{
		boolean comparison = true;
		
		comparison &= equalsNullSafe(this.getCN(), distinguishedName.getCN());
		comparison &= equalsNullSafe(this.getO(), distinguishedName.getO());
		comparison &= getOU().containsAll(distinguishedName.getOU());
		comparison &= distinguishedName.getOU().containsAll(getOU());
		comparison &= equalsNullSafe(this.getL(), distinguishedName.getL());
		comparison &= equalsNullSafe(this.getST(), distinguishedName.getST());
		comparison &= equalsNullSafe(this.getC(), distinguishedName.getC());
		comparison &= equalsNullSafe(this.getE(), distinguishedName.getE());
		
		return comparison;
	}
	
	
	
	/**
	 * Scans comma-split pieces from the first "OU" onward: "OU=A, B" gives true at piece "B";
	 * reaching a piece whose key is not OU, or running out of pieces, gives false.
	 */
	public boolean isDNLegado() {
		if (rawDn == null) {
			return false;
		}
		int indexOU = rawDn.indexOf("OU");
		if (indexOU == -1) {
			return false;
		}
		String expVal = "";

		String dnCopy = rawDn.substring(indexOU, rawDn.length());

		StringTokenizer st = new StringTokenizer(dnCopy, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();

			int pos = token.indexOf('=');
			/* a token without '=' right after an OU means the OU value itself contains a comma */
			if (pos == -1 && expVal.equals("OU")) {
				return true;
			}
			expVal = token.substring(0, pos);
			
			if(!expVal.equals("OU")) {
				return false; 
			}
		}
		return false;
	}

	private static boolean equalsNullSafe(String first, String second)
	{
		if (first == null)
		{
			if (second == null)
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return first.equals(second);
		}
	}

	/**
	 * Assigns each key=value piece by its exact upper-case key; unknown keys are ignored and a
	 * repeated single-valued key keeps the last value. Because '+' and '|' also split, a value
	 * containing any separator is cut into pieces.
	 */
	private void parseDn(String dn)
	{
		/*
		 * Attributes may be separated by ',', '|' or '+'
		 */
		StringTokenizer st = new StringTokenizer(dn, ",|+");
		// Key of the previous piece, so a piece without '=' can be attached to a preceding OU.
		String expVal = "";
		while (st.hasMoreTokens())
		{
			// Any exception while handling one piece is swallowed and only that piece is dropped.
			try
			{
				String token = st.nextToken().trim();
				String element;
				String tag;

				int pos = token.indexOf('=');
				// After an OU the whole piece becomes another OU entry, since pos + 1 is 0;
				// otherwise substring(0, -1) throws and the piece is dropped.
				if (pos == -1)
				{
					/* a token without '=' after an OU continues that OU */
					element = expVal.equals("OU")
							&& (pos == -1) ? "OU"
							: token.substring(0, pos);
				} else
				{
					element = token.substring(0, pos);
				}
				tag = token.substring(pos + 1);
				expVal = element;

				if (element.compareTo("CN") == 0)
				{
					setCN(tag);
				} else if (element.compareTo("O") == 0)
				{
					setO(tag);
				} else if (element.compareTo("OU") == 0)
				{
					addOu(tag);
				} else if (element.compareTo("L") == 0)
				{
					setL(tag);
				} else if (element.compareTo("ST") == 0)
				{
					setST(tag);
				} else if (element.compareTo("S") == 0)
				{
					setST(tag);
				} else if (element.compareTo("C") == 0)
				{
					setC(tag);
				} else if (element.compareTo("EMAILADDRESS") == 0
						|| element.compareTo("E") == 0)
				{
					setE(tag);
				} else if (element.compareTo("1.2.840.113549.1.9.1") == 0)
				{
					// This key is the OID that computeX500Principal maps EMAILADDRESS and E to;
					// the first five characters are dropped, the rest is hex-decoded to text and
					// stored as both email and emailFromOid.
					String encoded = tag.substring(5, tag.length());
					DERIA5String derString = new DERIA5String(org.bouncycastle.util.Strings.fromByteArray(Hex.decode(encoded)));
					this.emailFromOid = derString.getString();
					this.email = derString.getString();
				}
				
			} catch (Exception e)
			{
			}
		}
	}

	private void addOu(String ou)
	{
		ous.add(ou);
	}

	/**
	 * Upper-cases the CN up to its first ':' when that colon is past index 0: "abc:123" gives
	 * "ABC", ":x" gives ":X". A null or empty CN leaves the result null.
	 */
	private void computeCnFormatado()
	{
		int pos;
		if ((cn != null) && !cn.isEmpty())
		{
			if ((pos = cn.indexOf(':')) > 0)
			{
				this.cnFormatado = cn.substring(0, pos).toUpperCase();
			} else
			{
				this.cnFormatado = cn.toUpperCase();
			}
		}
	}

	/**
	 * Joins OUs in order with ',' and no spaces: [A, B] gives "A,B"; no OUs gives null.
	 */
	private void computeOuFormatado()
	{
		if (!ous.isEmpty())
		{
			StringBuilder builder = new StringBuilder();
			int index = 0;
			for (; index < (ous.size() - 1); ++index)
			{
				builder.append(ous.get(index)).append(',');
			}
			builder.append(ous.get(ous.size() - 1));
			this.ouFormatado = builder.toString();
		} else
		{
			this.ouFormatado = null;
		}
	}

	/**
	 * Rebuilds the DN in the fixed order EMAILADDRESS, CN, OUs, O, ST, L, C, whatever the input
	 * order. Every part but C ends with ',', so a DN without a country keeps a trailing comma, as
	 * in "CN=X,O=Y,".
	 */
	private void computeDnNormalizado()
	{
		StringBuilder builder = new StringBuilder();

		if (this.email != null)
		{
			builder.append("EMAILADDRESS=" + this.email + ",");
		} else if (this.emailFromOid != null)
		{
			builder.append("EMAILADDRESS=" + this.emailFromOid + ",");
		}
		if (this.cn != null)
		{
			builder.append("CN=" + this.cn + ",");
		}
		for (String ou : this.ous)
		{
			builder.append("OU=" + ou + ",");
		}
		if (this.organization != null)
		{
			builder.append("O=" + this.organization + ",");
		}
		if (this.state != null)
		{
			builder.append("ST=" + this.state + ",");
		}
		if (this.locality != null)
		{
			builder.append("L=" + this.locality + ",");
		}
		if (this.country != null)
		{
			builder.append("C=" + this.country);
		}
		this.dnNormalizado = builder.toString();
	}

	/**
	 * Maps EMAILADDRESS and E to the email OID so X500Principal accepts those keywords in rawDn;
	 * with no text the principal stays null.
	 */
	private void computeX500Principal()
	{
		Map<String, String> dnStyle = new HashMap<String, String>();
		dnStyle.put("EMAILADDRESS", "1.2.840.113549.1.9.1");
		dnStyle.put("E", "1.2.840.113549.1.9.1");

		if (this.toString() != null)
			this.x500Principal = new X500Principal(this.toString(), dnStyle);
	}
}
