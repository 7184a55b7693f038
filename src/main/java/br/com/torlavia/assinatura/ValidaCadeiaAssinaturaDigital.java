/*
 * Validates the certification chain of one X509Certificado at a given date and turns the
 * verifier's per-certificate statuses into deduplicated alert and error texts. Trust roots and CA
 * certificates are collected through setters, the add methods, or a JSON object of base64 strings
 * fetched by a request, and every root added one by one is also put in the CA list. doValida
 * clears earlier results, fetches certificates from the stored request only when no roots are
 * present, configures a VerificadorCadeia and fills alertas and erros. isValido, getAlertas,
 * getErros and getAlertasEErros read those lists afterwards, so the certificate and date must be
 * set and doValida called first.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;
import br.com.torlavia.IRQRequisicaoBase;
import br.com.torlavia.IRQRequisicaoPost;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidaCadeiaAssinaturaDigital extends AssinaturaDigitalAbstract
{
     
    /**
     * Trust anchors given to the verifier; when still empty at validation time, doValida tries to
     * fill it from requisicao.
     */
    private List<X509Certificado> raizes = new ArrayList<>();
    /**
     * Certificates offered to the verifier for path building; addRaiz puts each root here too.
     */
    private List<X509Certificado> ca = new ArrayList<>();
    private X509Certificado certificado;
    private Date data;
    private boolean obterCadeiaOnLine = false;
    /**
     * Request that doValida runs to fetch certificates, and only while raizes is empty.
     */
    private IRQRequisicaoBase requisicao;
    
    private List<String> alertas;
    private List<String> erros;
    
    
    public ValidaCadeiaAssinaturaDigital()
    {
        inicializaAlertasEErros();
    }
    
    /**
     * Replaces the whole list reference without copying roots into ca, unlike addRaiz.
     */
    public void setRaizes(List<X509Certificado> raizes)
    {
        this.raizes = raizes;
    }
    
    /**
     * A root is also registered as a CA, so it reaches the verifier through both setConfiaveis and
     * addCertificados.
     */
    public void addRaiz(X509Certificado raiz)
    {
        raizes.add(raiz);
        addCa(raiz);
    }
    
    public void setCa(List<X509Certificado> ca)
    {
        this.ca = ca;
    }
    
    public void addCa(X509Certificado ca)
    {
        this.ca.add(ca);
    }
    
    /**
     * Fails with an exception when the request reports no success, otherwise parses the response
     * body as a JSON object of certificates.
     */
    public void doLoadCertificadosFromRequest(IRQRequisicaoBase request) throws Exception
    {
        if(request.doRequest() == false)
            throw new Exception("Não foi possível obter os certificados para validação da cadeia");
        
        String response = request.getResponseEntityAsString();
        
        doLoadCertificadosFromJsonObject(new JSONObject(response));
    }
    
    public void doLoadCertificadosFromUrl(String url) throws Exception
    {  
        IRQRequisicaoPost reqPost = new IRQRequisicaoPost();
        reqPost.setUrl(url);
        
        doLoadCertificadosFromRequest(reqPost);
    }
    
    /**
     * Both keys are optional and each entry is appended, so loading twice keeps duplicates; e.g.
     * {"raizes":["A"],"ca":["B"]} leaves A in raizes and A, B in ca.
     */
    public void doLoadCertificadosFromJsonObject(JSONObject certificados) throws Exception
    {
        if(certificados.has("raizes"))
        {
            JSONArray raizes = certificados.getJSONArray("raizes");
            
            for(int i = 0; i < raizes.length(); i++)
            {
                addRaiz(new X509Certificado(Base64.decode(raizes.getString(i))));
            }
        }
        
        if(certificados.has("ca"))
        {
            JSONArray ca = certificados.getJSONArray("ca");
            
            for(int i = 0; i < ca.length(); i++)
            {
                addCa(new X509Certificado(Base64.decode(ca.getString(i))));
            }
            return;
        }
    }
    
    public void setCertificado(X509Certificado certificado)
    {
        this.certificado = certificado;
    }
    
    public void setData(Date data)
    {
        this.data = data;
    }
    
    public void setObterCadeiaOnLine(boolean obterCadeiaOnLine)
    {
        this.obterCadeiaOnLine = obterCadeiaOnLine;
    }
    
    public void setRequisicao(IRQRequisicaoBase requisicao)
    {
        this.requisicao = requisicao;
    }
    
    private void inicializaAlertasEErros()
    {
        alertas = new ArrayList<>();
        erros = new ArrayList<>();
    }
    
    /**
     * 
     * @return =Lista de alertas.
     */
    public List<String> getAlertas()
    {
        return alertas;
    }
    
    /**
     * 
     * @return =Lista de erros.
     */
    public List<String> getErros()
    {
        return erros;
    }
    
    
    /**
     * 
     * @return - Resultado através de alertas e erros.
     */
    public boolean isValido()
    {
        // An alert counts as a failure just like an error, so only two empty lists mean valid.
        if(alertas.size() > 0)
            return false;
        if(erros.size() > 0)
            return false;
        return true;
    }
    
    /**
     * 
     * @return - Lista com alertas e erros.
     */
    public List<String> getAlertasEErros()
    {
        // Builds a new list on each call, alerts before errors; a text found in both lists appears
        // twice.
        List<String> alertasEErros = new ArrayList<>();
        alertasEErros.addAll(getAlertas());
        alertasEErros.addAll(getErros());
        return alertasEErros;
    }
    
    private void doVerificaCadeia() throws Exception
    {
        // Roots set or loaded earlier prevent a second fetch; with no roots and no request,
        // validation goes on without calling setConfiaveis.
        if(raizes.size() == 0)
         {
             if(requisicao != null)
                 doLoadCertificadosFromRequest(requisicao);
         }
    }
    
    private VerificadorCadeia getInstanceVerificadorCadeia()
    {
        // Online chain retrieval builds the verifier with the inherited certificate cache;
        // otherwise the no-argument constructor is used.
        if(obterCadeiaOnLine)
        {
            return new VerificadorCadeia(null, getCacheCertificado());
        }
        return new VerificadorCadeia();
    }
    
    public void doValida() throws Exception
    {
        // Clears results from a previous run first, so a reused instance reports only this call.
        inicializaAlertasEErros();
        doVerificaCadeia();
        
        VerificadorCadeia verificador = getInstanceVerificadorCadeia();
        // AIA fetching follows obterCadeiaOnLine, revocation is not checked and ICP-Brasil mode is
        // always on.
        verificador.setObterCertificadosPorAIA(obterCadeiaOnLine);
        verificador.setValidarRevogacao(false);
        verificador.setModoICPBrasil(true);
        
        // setConfiaveis and addCertificados are skipped for empty lists.
        if(raizes.size() > 0)
            verificador.setConfiaveis(raizes);

        if(ca.size() > 0)
            verificador.addCertificados(ca);
                
        StatusCadeiaVerificacao status = verificador.verificarCadeia(certificado, data, null);

        for (StatusCertificadoVerificacao statusVerificacao : status.getStatus())
        {
            // Statuses equal to VALIDO contribute nothing even if they carry messages; others feed
            // their alerts and errors into the two separate lists.
            if (statusVerificacao.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO)
            {
                for (ChaveDescricao chave:statusVerificacao.getListaAlertas())
                    addAlertaErro(alertas, chave); 

                for (ChaveDescricao chave:statusVerificacao.getListaErros())
                    addAlertaErro(erros, chave); 
            }
       }
    }
    
    private void addAlertaErro(List<String> lista, ChaveDescricao chave)
    {
        // Drops entries whose description equals the key ignoring case, e.g. key "X1" with
        // description "x1", and skips a description already in the list.
        if(chave.getChave().equalsIgnoreCase(chave.getDescricao()))
            return;
        
        if(!lista.contains(chave.getDescricao()))
            lista.add(chave.getDescricao());
    }
    
}
