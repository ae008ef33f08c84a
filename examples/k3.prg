. loop
i
a 0
o
j loop
