/*
 * Adds a DataObjectFormat entry describing the signed content at one position of the signature. It
 * picks the description and MIME type from the file name if one was given. Otherwise it uses the
 * signature format: octet-stream for binary enveloping content, the URL's last path segment for
 * detached content, and XML in all other cases. The object reference points at a SignedInfo
 * reference, and the entry goes into the shared SignedDataObjectProperties container, which is
 * created if absent.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.DataObjectFormatType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.ReferenceType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.SignedDataObjectPropertiesType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;

import javax.activation.FileTypeMap;

public class DataObjectFormatGenerator extends GeracaoAtributo{

    public DataObjectFormatGenerator(ContextoAssinaturaXML contextoXML,
                                    ContextoAssinador contextoAssinador,
                                    ObjectFactory fabrica,
                                    SignatureType assinatura,
                                    int posicao,
                                    NodeTriple nodeTriple,
                                    IdGenerator idGenerator){
        super(contextoXML, contextoAssinador, fabrica, assinatura, posicao, nodeTriple,
        		idGenerator);
        
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML {
        // posicao selects which signed content this entry describes.
        String nomeArquivo = contextoXML.getNomeDoArquivo(posicao);
        
        DataObjectFormatType dataObjectFormat = fabrica.createDataObjectFormatType();
        
        if(nomeArquivo == null || nomeArquivo.isEmpty()){
            // Binary content wrapped inside the signature has no name to go on, so it gets the
            // generic binary type.
            if((contextoXML.getFormatoAssinatura() == FormatoAssinatura.ENVELOPING) && contextoXML.isConteudoBinario()){
                dataObjectFormat.setMimeType("application/octet-stream");
            }else if(contextoXML.getFormatoAssinatura() == FormatoAssinatura.DETACHED){
                String nome = contextoXML.getURL(posicao).getPath();
                // The description is the last path segment, so a URL path of /docs/a/contrato.pdf
                // gives contrato.pdf and a MIME type looked up from its extension.
                nome = nome.substring(nome.lastIndexOf("/") + 1).toString();
                dataObjectFormat.setDescription(nome);
                dataObjectFormat.setMimeType(getMimeType(nome));
            }else{
                // Any remaining case without a file name, such as non-binary enveloping content,
                // is described as XML.
                dataObjectFormat.setMimeType("text/xml");
            }
        }else{
            dataObjectFormat.setDescription(nomeArquivo);
            dataObjectFormat.setMimeType(getMimeType(nomeArquivo));
        }
        
        for(ReferenceType referencia : assinatura.getSignedInfo().getReference()){
            // The reference to the signed properties is skipped because it does not point at
            // signed content.
            if("http://uri.etsi.org/01903#SignedProperties".equals(referencia.getType())){
               continue;
            }else{
                // Every other reference overwrites the previous one, so when SignedInfo holds
                // several content references the last one in order is kept.
                dataObjectFormat.setObjectReference(
                        new StringBuilder()
                            .append("#")
                            .append(referencia.getId())
                                .toString());
            }
        }
        
        // The first content of the signature's first Object must be a QualifyingProperties with
        // SignedProperties, or this cast or lookup fails.
        SignedDataObjectPropertiesType signedDataObjectProperties = ((QualifyingPropertiesType) assinatura.getObject().get(0).getContent().get(0)).getSignedProperties().getSignedDataObjectProperties();
        if(signedDataObjectProperties == null){
            // Created once and attached, so later generators such as CommitmentTypeGenerator add
            // to the same container.
            signedDataObjectProperties = fabrica.createSignedDataObjectPropertiesType();
            ((QualifyingPropertiesType) assinatura.getObject().get(0).getContent().get(0)).getSignedProperties().setSignedDataObjectProperties(signedDataObjectProperties);
        }
        signedDataObjectProperties.getDataObjectFormat().add(dataObjectFormat);
    }
    
    /**
     * The lookup is by extension: data.xml gives text/xml directly, while report.pdf passes .pdf
     * to the default file type map; the comparison is case-sensitive, so .XML also goes to the
     * map.
     */
    private static String getMimeType(String nome){
        String extensao;
        int posicaoDoPonto = nome.lastIndexOf('.');
        if(posicaoDoPonto != -1){
             extensao = nome.substring(posicaoDoPonto);
        }else{
            // A value with no dot, so the map finds no extension and returns its default type.
            extensao = "0";
        }
        if(extensao.equals(".xml")){
            return "text/xml";
        }else{
            return FileTypeMap.getDefaultFileTypeMap().getContentType(extensao);
        }
    }
}
