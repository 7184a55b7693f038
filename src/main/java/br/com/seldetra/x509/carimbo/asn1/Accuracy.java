package br.com.seldetra.x509.carimbo.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * A simple structure for the representation of statements of the precision of time-stamps in a way
 * readable by machines. 
 * 		
 */
public class Accuracy extends ASN1Object 
{
	//Atributos inerentes ao Accuracy
    private DERInteger seconds;
    private DERInteger millis;
    private DERInteger micros;

    //Milisegundo
    protected static final int MIN_MILLIS = 0;
    protected static final int MAX_MILLIS = 999;

    //Microsegundo
    protected static final int MIN_MICROS = 0;
    protected static final int MAX_MICROS = 999;

    /**
    * Cria um novo objeto Accuracy.
	* @param seconds numero de segundos da precisao
	* @param millis numero de milissegundos
	* @param micros numero de microsegundos
    */
    public Accuracy(DERInteger seconds, DERInteger millis, DERInteger micros)
    {
        // Null arguments become zero here; only the sequence constructor leaves fields null.
        this.seconds = seconds == null ? new DERInteger(0) : seconds;
        this.millis = millis == null ? new DERInteger(0): millis;
        this.micros = micros == null ? new DERInteger(0) : micros;
    }

    /**
    * Cria um novo objeto Accuracy. 
	* @param seq ASN1Sequence extraído da estrutura de CMS
    */
    public Accuracy(ASN1Sequence seq)
    {
        this.seconds = null;
        this.millis = null;
        this.micros = null;

        // Elements are told apart by type and tag, not by position. The untagged INTEGER is
        // seconds, [0] is millis and [1] is micros. A repeated element overwrites the earlier one,
        // and any other tag number fails with IllegalArgumentException. Fields absent from the
        // sequence stay null.
        for (int i = 0; i < seq.size(); i++)
        {
            if (seq.getObjectAt(i) instanceof DERInteger)
            {
                this.seconds = (DERInteger) seq.getObjectAt(i);
            }
            else if (seq.getObjectAt(i) instanceof ASN1TaggedObject)
            {
                ASN1TaggedObject extra = (ASN1TaggedObject) seq.getObjectAt(i);
                switch (extra.getTagNo())
                {
                    case 0:
                        // The tags are implicit, so the tagged object itself carries the INTEGER
                        // content.
                        this.millis = DERInteger.getInstance(extra, false);
                        break;
                    case 1:
                        this.micros = DERInteger.getInstance(extra, false);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalig tag number");
                }
            }
        }
    }
    
    /** 
     * Factory para converter o objeto presente no CMS em um 'Accuracy'.
     */
    public static Accuracy getInstance(Object obj)
    {
        // Null passes through as null, and an existing Accuracy is returned as it is.
        if (obj == null || obj instanceof Accuracy)
        {
            return (Accuracy) obj;
        }
 
        if (obj instanceof ASN1Sequence)
        {
            return new Accuracy((ASN1Sequence) obj);
        }
 
        throw new IllegalArgumentException("Unknown object in 'Accuracy' factory : " + obj.getClass().getName() + ".");
    }

    public DERInteger getSeconds()
    {
        // An absent value reads as zero, and that zero is stored in the field. After a getter
        // call, equals and hashCode see a set value where they saw null before.
        if (seconds == null) 
        {
            seconds = new DERInteger(0);
        }
        return seconds;
    }

    public DERInteger getMillis()
    {
        if (millis == null) 
        {
            millis = new DERInteger(0);
        }

        return millis;
    }

    
    public DERInteger getMicros()
    {
        if (micros == null) 
        {
            micros = new DERInteger(0);
        }
        return micros;
    }
 
    /* 
     * 	accuracy ::= SEQUENCE {
     * 		seconds        INTEGER              OPTIONAL,
     * 		millis     [0] INTEGER  (1..999)    OPTIONAL,
     * 		micros     [1] INTEGER  (1..999)    OPTIONAL }
     * 
     * 	Atributos são opcionais.
     */
    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Zero and null are both left out of the encoding, so an Accuracy built with zeros encodes
        // the same as one with absent fields. For example, (0, 500, null) yields a sequence
        // holding only [0] 500.
        if ((seconds != null) && !(seconds.getValue().equals(BigInteger.ZERO)))
        {
            v.add(seconds);
        }
		
		// se o valor for 0(zero) não será necessário colocar ele no token.
        if ((millis != null) && !(millis.getValue().equals(BigInteger.ZERO)))
        {
            v.add(new DERTaggedObject(false, 0, millis));
        }
        
		// se o valor for 0(zero) não será necessário colocar ele no token.
        if ((micros != null) && !(micros.getValue().equals(BigInteger.ZERO)))
        {
            v.add(new DERTaggedObject(false, 1, micros));
        }

        return new DERSequence(v);
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;

        // Fields are compared only after super.equals passes. A null field matches only a null
        // field, so zero and absent differ here.
        Accuracy other = (Accuracy) obj;
        if (this.micros == null)
        {
            if (other.micros != null)
                return false;
        }
        else if (!this.micros.equals(other.micros))
            return false;

        if (this.millis == null)
        {
            if (other.millis != null)
                return false;
        }
        else if (!this.millis.equals(other.millis))
            return false;

        if (this.seconds == null)
        {
            if (other.seconds != null)
                return false;
        }
        else if (!this.seconds.equals(other.seconds))
            return false;

        return true;
    }
	
	@Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((this.micros == null) ? 0 : this.micros.hashCode());
        result = prime * result + ((this.millis == null) ? 0 : this.millis.hashCode());
        result = prime * result + ((this.seconds == null) ? 0 : this.seconds.hashCode());
        return result;
    }
}
