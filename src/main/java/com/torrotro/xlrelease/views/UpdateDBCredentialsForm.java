package com.torrotro.xlrelease.views;

/**
 * New credentials of a database of the server; database names which one ("repository" when empty).
 */
public class UpdateDBCredentialsForm {
    private String database;
    private String dbUsername;
    private String dbPassword;

    public UpdateDBCredentialsForm() {
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public void setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }
}
