/*
 * Holds one score change read from a fastjson object, and doubles as a list row whose getType
 * returns the kind it was built with.
 */
package app.account.model;

import com.alibaba.fastjson.JSONObject;

import adapter.BaseListAdapter;

public class ScoreRecord implements BaseListAdapter.AttemptCounter {
    private Long recordId;
    private Long accountId;
    private Integer change;
    private Integer score;
    private String typeName;
    private String info;
    private Long createdTime;
    private int kind = 0;

    public ScoreRecord() {

    }

    /**
     * Builds a row that carries only a kind; every data field stays null.
     */
    public ScoreRecord(int kind) {
        this.kind = kind;
    }

    /**
     * Value getters turn absent keys into 0 before boxing, and kind stays 0; change is read from
     * the key "chage".
     */
    public ScoreRecord(JSONObject obj) {
        recordId = obj.getLongValue("id");
        accountId = obj.getLongValue("accountId");
        change = obj.getIntValue("chage");
        score = obj.getIntValue("score");
        typeName = obj.getString("type");
        info = obj.getString("info");
        createdTime = obj.getLongValue("created");
    }

    @Override
    public int getType() {
        return kind;
    }

    public Integer getChange() {
        return change;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public String getInfo() {
        return info;
    }
}
