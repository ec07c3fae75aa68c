/*
 * Requests one home tile by id and builds a TileModel from the reply, stamping the model with the
 * tile's position. Hashing and equality rest on the tile index alone, so two requests for the same
 * slot count as the same request even when their ids differ.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TileModel;

import org.json.JSONException;
import org.json.JSONObject;

public class TileRequest extends ModelRequest {

    /* Constants: */
    private static final String HOME_TILE_REQUEST_TYPE = "homeTile";
    private static final String ID_KEY = "id";

    /* Fields: */
    private String _tileId;
    private int _tileIndex;
    private String _parentSourceValue;

    /* Override: */
    @Override
    public int hashCode() {
        // The type string is the same for every instance, so equal indexes give equal hashes,
        // which keeps this consistent with equals; for example, index 3 gives
        // "homeTile".hashCode() ^ 3.
        return getRequestType().hashCode() ^ _tileIndex;
    }
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        // Only an exact TileRequest can match, not a subclass, and the tile id and parent source
        // are ignored.
        if (o.getClass().equals(TileRequest.class)) {
            TileRequest otherRequest = (TileRequest)o;
            if (getTileIndex() == otherRequest.getTileIndex()) {
                isEqual = true;
            } else {
                isEqual = false;
            }
        }
        return isEqual;
    }
    @Override
    public ModelRequest copyFresh() {
        return new TileRequest(_tileId, _tileIndex, _parentSourceValue);
    }
    @Override
    protected String getRequestType() {
        return HOME_TILE_REQUEST_TYPE;
    }
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject arguments = new JSONObject();
        try {
            arguments.put(ID_KEY, _tileId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return arguments;
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        TileModel newModel = new TileModel(jsonObject);
        // The position comes from the request that asked for the tile, so each model carries the
        // index it was requested for.
        newModel.visualIndex = _tileIndex;
        return newModel;
    }

    /* Construction: */

    public TileRequest(String tileId, int tileIndex, String parentSource) {
        _tileId = tileId;
        _tileIndex = tileIndex;
        _parentSourceValue = parentSource;
    }

    /* Methods: */

    public int getTileIndex() {
        return _tileIndex;
    }

    /**
     * The inherited _params is cleared only when the id actually changes, and is left as it is
     * when the same id is set again.
     */
    private void setTileId(String newId) {
        if (!newId.equals(_tileId)) {
            _tileId = newId;
            _params = null;
        }
    }

    public String getParentSourceValue() {
        return _parentSourceValue;
    }

}
