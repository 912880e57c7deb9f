ps -ef|grep emp
