/*
 * Wraps a signing-certificate reference: a certificate hash, its hash algorithm and an optional
 * issuer-plus-serial pair. It is built either from one of three ASN.1 certificate-ID structures
 * via create, or from a certificate and a chosen algorithm. The ID constructors copy fields
 * straight across, while the certificate constructor computes the hash and builds the
 * issuer-serial pair itself. Equality compares algorithm, hash bytes and issuer-serial. Accessors
 * expose the issuer and serial, returning null when no issuer-serial pair is held.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

public final class CertificateReference
{
   /**
    * May be null after construction; getAlgoritmo maps null to SHA256, but toString prints the raw
    * field.
    */
   private AlgoritmoHash algoritmo;
   public final byte[] certHash;
   private final IssuerSerial issuerSerial;

   private CertificateReference(ESSCertIDv2 id)
   {
      this.algoritmo = AlgoritmoHash.getAlgoritmo(id.getHashAlgorithm().getAlgorithm().getId());
      this.certHash = id.getCertHash();
      this.issuerSerial = id.getIssuerSerial();
   }

   private CertificateReference(ESSCertID id)
   {
      // ESSCertID carries no algorithm identifier and its hash is SHA-1 by definition, so the
      // algorithm is fixed here.
      this.algoritmo = AlgoritmoHash.SHA1;
      this.certHash = id.getCertHash();
      this.issuerSerial = id.getIssuerSerial();
   }

   private CertificateReference(OtherCertID id)
   {
      this.algoritmo = AlgoritmoHash.getAlgoritmo(id.getAlgorithmHash().getAlgorithm().getId());
      this.certHash = id.getCertHash();
      this.issuerSerial = id.getIssuerSerial();
   }

   private CertificateReference(X509Certificado certificado, AlgoritmoHash algoritmo) throws ExcecaoCMS
   {
      this.algoritmo = algoritmo;
      this.certHash = certificado.getHashCertificado(algoritmo);
      try
      {
         // The issuer's DER encoding is re-parsed into an X500Name so it can be wrapped as the
         // single GeneralName of the IssuerSerial.
         ASN1Primitive primitive = ASN1Primitive.fromByteArray(certificado.getX509Certificate().getIssuerX500Principal().getEncoded());
         GeneralNames names = new GeneralNames(new GeneralName(X500Name.getInstance(primitive)));
         this.issuerSerial = new IssuerSerial(names, new ASN1Integer(certificado.getNumeroSerial()));
      }
      catch (Exception exc)
      {
         // Any failure in hashing inputs or name parsing surfaces as an ExcecaoCMS whose message
         // argument is the certificate's subject CN.
         throw new ExcecaoCMS("excecao.signer.cades.criacao.certificado.referencia", exc,
               new Object[] { certificado.getAssuntoCN() });
      }
   }

   /**
    * Dispatches on the runtime type; a null argument fails at o.getClass() with a
    * NullPointerException rather than the message exception.
    */
   public static CertificateReference create(Object o)
   {
      if (o instanceof ESSCertID)
      {
         return new CertificateReference((ESSCertID) o);
      }
      else if (o instanceof ESSCertIDv2)
      {
         return new CertificateReference((ESSCertIDv2) o);
      }
      else if (o instanceof OtherCertID)
      {
         return new CertificateReference((OtherCertID) o);
      }
      else
         throw new IllegalArgumentException(MensagensCadesBundle.getMensagensCades().getString(
               "excecao.signer.cades.instacia.desconhecida", new Object[] { o.getClass().toString() }));
   }

   @Override
   public final boolean equals(Object o)
   {
      if (!(o instanceof CertificateReference))
      {
         return false;
      }

      final CertificateReference outra = (CertificateReference) o;
      // All three parts are joined with non-short-circuit &, so each is evaluated; a null
      // issuerSerial equals only another null one. Comparing through getAlgoritmo makes a null algorithm
      // equal to SHA256.
      return getAlgoritmo().equals(outra.getAlgoritmo())
            & Arrays.equals(this.certHash, outra.certHash)
            & Objects.equals(this.issuerSerial, outra.issuerSerial);
   }

   @Override
   public final int hashCode()
   {
      // Sums the signed hash bytes, so equal certHash arrays give equal codes, which keeps it
      // consistent with equals; for example bytes 0x01 and 0xFF sum to 1 + (-1) = 0.
      int hash = 0;
      for (byte b : certHash)
      {
         hash += b;
      }
      return hash;
   }

   public final AlgoritmoHash getAlgoritmo()
   {
      if (algoritmo == null)
      {
         return AlgoritmoHash.SHA256;
      }
      return algoritmo;
   }

   public final X500Principal getIssuer() throws IOException
   {
      if (issuerSerial != null)
      {
         // Only the first GeneralName is used, re-encoded to DER to build the principal.
         return new X500Principal(issuerSerial.getIssuer().getNames()[0].getName().toASN1Primitive().getEncoded());
      }
      return null;
   }

   @SuppressWarnings("unused")
   private IssuerSerial getIssuerSerial()
   {
      return this.issuerSerial;
   }

   public final BigInteger getSerial()
   {
      try
      {
         // The caught NullPointerException turns an absent issuer-serial pair or serial into a
         // null result.
         return this.issuerSerial.getSerial().getValue();
      }
      catch (NullPointerException e)
      {
         return null;
      }
   }

   @SuppressWarnings("unused")
   private byte[] getCertHash()
   {
      return this.certHash;
   }

   @SuppressWarnings("unused")
   private AlgoritmoHash getHashAlgorithm()
   {
      return this.algoritmo;
   }

   @Override
   public final String toString()
   {
      // Fields are laid out one per tab-indented line, with the hash in uppercase hex.
      return getClass().getName() + " {" + "\n\tEmissor: " + getIssuerName() + "\n\tSerial: "
            + getSerial() + "\n\tHash(" + this.algoritmo + "): "
            + X509Util.toHexString(this.certHash).toUpperCase() + "\n}";
   }

   private String getIssuerName()
   {
      try
      {
         // All issuer names are concatenated with no separator; a missing issuer-serial pair
         // yields null through the catch below.
         String s = "";
         for (GeneralName name : this.issuerSerial.getIssuer().getNames())
         {
            s += name.getName().toString();
         }
         return s;
      }
      catch (NullPointerException e)
      {
         return null;
      }
   }
}
