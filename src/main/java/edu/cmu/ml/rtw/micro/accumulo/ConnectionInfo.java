package edu.cmu.ml.rtw.micro.accumulo;

public class ConnectionInfo {

  public String table;
  public String user;
  public String passwd;
  public String inst;
  public String zookeepers;
  public ConnectionInfo( String table, String user, String passwd, String inst, String zookeepers ) {
    this.table = table;
    this.user = user;
    this.passwd = passwd;
    this.inst = inst;
    this.zookeepers = zookeepers;
  }
}
