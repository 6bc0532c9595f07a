package com.calmetra.wmc.capabilities;

/**
 * Implemented by the screen owning a CapabilitiesController. Calls arrive only while the
 * controller's view is set.
 */
public interface CapabilitiesControllerCallback {
    /**
     * Callback usado para uma activity atualizar a interface gráfica quando recebe uma resposta
     * referente às funcionalidades dos números de telefones associados ao 'chat' utilizado
     *
     * @param capabilities Classe que contém as funcionalidades dos participantes do 'chat' utilizado
     */
    void refreshedCapabilities(Capabilities capabilities);

    /**
     * Callback usado para uma activity atualizar o estado do registo
     */
    void refreshedCapabilities();
}
