/*
 * Builds the file-name attribute from the context's file name for this index, as a single UTF-16LE
 * OCTET STRING; a null or empty name, or an encoding failure, yields null so the attribute is
 * omitted.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

public class AtributoNomeArquivo extends AtributoCMSAbstract {

	public AtributoNomeArquivo(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// The signer, holder and helper are not passed on; only the context and index are used.
		super(context, null, null, null, index);
		this.attributeId = AttributeOids.FILE_NAME;
		}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		
		String file;
		// The second assignment maps "" to null, so an empty name and a missing name both return
		// null.
		if (  (file  = context.getNomeDoArquivo(index)) == null
			  || 
			  (file  = file.isEmpty() ? null : file) == null
			)  return null;

		try 	{
			
			// Nome do arquivo codificado em UTF-16LE
			byte[]  fileNameBuf = file.getBytes("UTF-16LE"); 
			
			DERSet ASN1FileName = 
					new DERSet(
							new DEROctetString(fileNameBuf));
						
			return new Attribute(this.attributeId, ASN1FileName);
			
			}
		
		catch ( Exception e ) { return null; }
		
		}

}
