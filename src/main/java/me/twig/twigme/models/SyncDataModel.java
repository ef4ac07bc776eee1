/*
 * Plain bean for one queued request: its store id, an optional card id, the url, method and JSON
 * body, a status, and creation and update times. The no-argument constructor leaves every field at
 * its default so that setters can fill them. The three-argument constructor sets only the request,
 * leaving id at 0 and cardId null.
 */
package me.twig.twigme.models;

/**
 * A request waiting to be sent: a stored request or an offline card interaction.
 */
public class SyncDataModel {
    private long id;
    private String cardId;
    private String url;
    private String method;
    private String jsonData;
    private int status;
    private long created_at;
    private long updated_at;

    public SyncDataModel() {
    }

    public SyncDataModel(String url, String method, String jsonData) {
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
    }

    /**
     * SyncWorkerThread passes this id with the request to TwigmeAPI.fetchSynchronously.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }
}
